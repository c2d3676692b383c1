/*
 * Refresh result with its revision; toString hides the token snapshots from logs.
 */
package ru.garsario.garsario.core.api

internal data class SessionRefreshConfirmation(
    val before: TokenSnapshot,
    val after: TokenSnapshot,
    val revision: Long,
) {
    override fun toString(): String = "SessionRefreshConfirmation(redacted)"
}
