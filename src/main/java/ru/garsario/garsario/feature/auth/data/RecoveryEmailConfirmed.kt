package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

/**
 * Deserialization fails if email is null or absent, since it lacks a default.
 */
@Serializable
data class RecoveryEmailConfirmed(val ok: Boolean, val email: String) {
    // Значения полей в строковое представление не попадают.
    override fun toString(): String = "RecoveryEmailConfirmed(redacted)"
}
