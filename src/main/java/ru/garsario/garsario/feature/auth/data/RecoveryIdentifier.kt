/*
 * Body for requestPassword, carrying the phone or login the user typed, after the dialog trims it.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryIdentifier(
    val identifier: String,
) {
    /**
     * Replaces the generated toString so the identifier never appears in logs.
     */
    override fun toString(): String = "RecoveryIdentifier(redacted)"
}
