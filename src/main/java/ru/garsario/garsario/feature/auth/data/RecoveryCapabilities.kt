package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

/** Which account recovery methods are available. */
@Serializable
data class RecoveryCapabilities(
    val emailRecovery: Boolean,
)
