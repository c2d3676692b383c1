/*
 * Body sent by requestEmail, pairing the new address with the account's current password; both
 * fields are serialized in full.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryEmailRequest(
    val email: String,
    val currentPassword: String,
) {
    /**
     * Replaces the generated toString so logs never print the email or password.
     */
    override fun toString(): String = "RecoveryEmailRequest(redacted)"
}
