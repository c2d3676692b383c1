/*
 * Pairs an epoch with a revision as one value, compared field by field by the data class equals.
 */
package ru.garsario.garsario.feature.auth.data

data class AccountEnd(
    val epoch: Long,
    val revision: Long,
) {
    /**
     * Redacted so that logging this value never prints the epoch or revision.
     */
    override fun toString(): String = "AccountEnd(redacted)"
}
