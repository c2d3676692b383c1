package ru.garsario.garsario.feature.chats.ui.media.cache

import coil3.disk.DiskCache

import java.io.File

import okio.buffer
import okio.source

import ru.garsario.garsario.feature.chats.data.MediaPublication

/**
 * Публикует готовую фото-заготовку [file] в диск-кеш Coil под ключом [url]
 * через [MediaPublication]. Байты и пустые метаданные пишутся вне публикации,
 * затем вызывается `prepared`; commit записи — внутри публикации.
 * Если редактор не открылся — ничего не делает. При исключении запись
 * отменяется (abort), ошибка уходит наружу.
 */
fun publishPreparedImage(
    disk: DiskCache,
    file: File,
    url: String,
    publication: MediaPublication,
    prepared: () -> Unit = {},
) {
    publication.publish { }
    val editor = disk.openEditor(url) ?: return
    try {
        disk.fileSystem.sink(editor.data).buffer().use { sink -> file.source().buffer().use { sink.writeAll(it) } }
        // Opening and closing the sink leaves an empty metadata file.
        disk.fileSystem.sink(editor.metadata).buffer().use { }
        prepared()
        publication.publish { editor.commit() }
    } catch (e: Exception) {
        // This covers failures in writing, in prepared and in commit alike. The editor is released
        // before the rethrow.
        editor.abort()
        throw e
    }
}
