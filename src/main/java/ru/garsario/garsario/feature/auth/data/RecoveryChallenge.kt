/*
 * Server reply to a code request; the dialog turns expiresIn and resendAfter into deadlines by
 * multiplying them by 1000 as seconds.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryChallenge(
    val challengeId: String,
    val expiresIn: Int,
    val resendAfter: Int,
    val message: String,
) {
    /**
     * Fixed string keeps challengeId and message out of logs and string templates.
     */
    override fun toString(): String = "RecoveryChallenge(redacted)"
}
