package ru.garsario.garsario.feature.chats.data

/**
 * Копирует локальные файлы вложений в [OutboxFiles]; путь в модели указывает на копию с префиксом `file://`.
 * Имя каждой созданной копии записывается в [copies].
 */
internal fun ChatOutbox.stashAttachments(
    attachments: List<Attachment>,
    copies: MutableList<String>,
): List<Attachment> = attachments.map { a ->
    val src = a.localPath ?: return@map a
    // Records the name before rewriting the path. Attachments without a local path add no copy.
    files.stash(src, a.name).also { copies += it }.let { name ->
        a.copy(url = "file://" + name)
    }
}
