package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

/**
 * Email is nullable here, and serialization still writes the real values.
 */
@Serializable
data class RecoveryEmail(val email: String?, val verified: Boolean) {
    // Значения полей в строковое представление не попадают.
    override fun toString(): String = "RecoveryEmail(redacted)"
}
