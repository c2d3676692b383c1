package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

// toString hides the recovery code and the new password.
@Serializable
data class RecoveryPassword(
    val challengeId: String,
    val code: String,
    val newPassword: String,
) { override fun toString(): String = "RecoveryPassword(redacted)" }
