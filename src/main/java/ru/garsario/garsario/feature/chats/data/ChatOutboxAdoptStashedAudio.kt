/*
 * Moves stashed voice attachments that have a local path into the sent-media cache; other kinds
 * and entries without a path are skipped.
 */
package ru.garsario.garsario.feature.chats.data

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Переносит сохранённые в очереди голосовые вложения в кэш отправленного медиа. Всё под [tokens].
 */
internal suspend fun ChatOutbox.adoptStashedAudio(
    session: ChatOutbox.SendingSession,
    stashed: List<Attachment>,
) {
    val initCtx = currentCoroutineContext()
    val publication = MediaPublication { block ->
        synchronized(tokens) {
            // Checks the caller's context captured at entry, so a cancelled send stops publishing
            // even while it holds the tokens lock.
            initCtx.ensureActive()
            guard(session)
            block()
        }
    }
    stashed.forEach { a ->
        if (a.kind == "audio" && a.localPath != null) {
            sentMedia.adopt(File(checkNotNull(a.localPath)), a, publication)
        }
    }
}
