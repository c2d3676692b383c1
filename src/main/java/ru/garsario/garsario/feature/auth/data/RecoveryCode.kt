package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

/**
 * Serialization still writes both fields in full; only toString output is redacted.
 */
@Serializable
data class RecoveryCode(
    val challengeId:  String,
    val code: String
) {
    // Значения полей в строковое представление не попадают.
    override fun toString(): String = "RecoveryCode(redacted)"
}
