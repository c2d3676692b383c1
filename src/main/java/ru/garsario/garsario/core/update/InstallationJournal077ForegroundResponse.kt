package ru.garsario.garsario.core.update

internal class InstallationJournal077ForegroundResponse(
    private val owner: InstallationJournal077,
    private val current: () -> Boolean,
    private val ticket: InstallationJournal077.State,
) : () -> Boolean {
    /**
     * Ownership is re-evaluated on every call rather than captured once.
     */
    override fun invoke(): Boolean = owns(owner, current, ticket)
}
