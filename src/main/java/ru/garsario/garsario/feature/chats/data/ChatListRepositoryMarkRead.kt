package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction

/** Applies the captured local read state only after the server accepted the read. */
internal suspend fun ChatListRepository.markReadLocked(
    chatId: String,
    session: RequestSessionEpoch,
    isCurrent: () -> Boolean,
) {
    // A null capture ends the call before any server request is made.
    val captured = readLock.withLock {
        db.withTransaction {
            readBoundaryWithIntent(this@markReadLocked, chatId, isCurrent)
        }
    } ?: return
    if (!isCurrent()) return
    // The server call runs outside readLock, so the lock is never held while it waits.
    api.markRead(chatId, session)
    db.checkCapturedSession()
    readLock.withLock {
        db.withTransaction {
            commitRead(captured, this@markReadLocked, chatId, isCurrent)
        }
    }
}
