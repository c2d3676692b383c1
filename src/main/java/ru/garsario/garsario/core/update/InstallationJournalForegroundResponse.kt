/*
 * Adapts the journal's ownership check to a callable, so a send can ask whether its claimed ticket
 * still holds.
 */
package ru.garsario.garsario.core.update

internal class InstallationJournalForegroundResponse(
    private val owner: InstallationJournal,
    private val current: () -> Boolean,
    private val ticket: InstallationJournal.State,
) : () -> Boolean {
    /**
     * Ownership is re-evaluated on every call rather than captured once.
     */
    override fun invoke(): Boolean = owns(owner, current, ticket)
}
