package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.auth.data.SessionCleanup

/** Clears stored messages and the chat list, checking before and after each step that the cleanup is still current. */
internal suspend fun ChatOutbox.wipeSessionData(cleanup: SessionCleanup) {
    cleanup.checkCurrent()
    dao.clear()
    cleanup.checkCurrent()
    chatList.clear(cleanup)
    // The final check catches the cleanup going stale during the chat list clear.
    cleanup.checkCurrent()
}
