/*
 * Deletes the journal file under the shared journal lock, only while capture still holds and the
 * ticket's owner and incarnation match.
 */
package ru.garsario.garsario.core.update

internal suspend fun stillCapturedLogout(stillCapturedEnd: () -> Boolean, journal: InstallationJournal, ticket: InstallationJournal.CleanupTicket): Boolean = synchronized(InstallationJournal.lock) {
    if (!stillCapturedEnd()) return@synchronized false
    // A null read or a mismatched owner or incarnation returns false and leaves the file in place.
    journal.read()?.takeIf { it.owner == ticket.ownerHash && it.incarnation == ticket.incarnation } ?: return@synchronized false
    journal.file.delete()
    true
}
