package ru.garsario.garsario.feature.chats.data

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Переносит отправленное вложение в кэш отправленного медиа. Всё под [tokens]: отменённая отправка не
 * оставит медиа в кэше.
 */
internal suspend fun ChatOutbox.adoptSentMedia(
    session: ChatOutbox.SendingSession,
    uploaded: Attachment,
    localPath: String,
    local: Attachment,
) {
    // Captured here so the check under the lock follows the caller's cancellation, whichever
    // thread runs the block.
    val initCtx = currentCoroutineContext()
    val publication = MediaPublication { block ->
        synchronized(tokens) {
            initCtx.ensureActive()
            guard(session)
            block()
        }
    }
    // Пустая публикация лишь проверяет, что отправка ещё актуальна
    publication.publish {}
    // Голосовое сохраняется и под локальным описанием вложения
    if (uploaded.kind == "audio") {
        // For audio the same local file is adopted twice, under both descriptions.
        sentMedia.adopt(File(localPath), local, publication)
    }
    sentMedia.adopt(File(localPath), uploaded, publication)
    // Rechecks cancellation and the session once more after the adoptions.
    publication.publish {}
}
