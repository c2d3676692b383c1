/*
 * Holds a confirmed login: owner id, login epoch, revision and confirmed bearer, plus an optional
 * preceding bearer that defaults to null.
 */
package ru.garsario.garsario.feature.auth.data

data class AuthConfirmation(
    val ownerId: String,
    val loginEpoch: Long,
    val revision: Long,
    val confirmedBearer: String,
    val precedingBearer: String? = null,
) {
    /**
     * Redacted so that logging this value never prints the bearer tokens or owner id.
     */
    override fun toString(): String = "AuthConfirmation(redacted)"
}
