package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import ru.garsario.garsario.feature.chats.data.MediaPublication

/**
 * Принимает готовую медиа-заготовку [source] как кеш-файл [target] через
 * [MediaPublication]. Вне публикации — только [prepare] во временный `.part`
 * рядом с [target]; замена [target] — внутри публикации. Временный `.part`
 * удаляется в любом случае. Дефолтный [prepare] — копия с перезаписью.
 */
fun adoptPreparedMedia(
    source: File,
    target: File,
    publication: MediaPublication,
    prepare: (source: File, dest: File) -> Unit = { from, to -> from.copyTo(to, overwrite = true) },
) {
    publication.publish { }
    // The part sits in target's directory so that ATOMIC_MOVE stays on one filesystem; across
    // filesystems it throws.
    val part = Files.createTempFile(target.parentFile.toPath(), "sent-", ".part").toFile()
    try {
        prepare(source, part)
        publication.publish { replacePreparedMedia(part, target) }
    } finally {
        // After a successful move the part is gone and delete returns false. After a failure it
        // removes the partial copy.
        part.delete()
    }
}

/** Атомарно переносит [prepared] на место [target], заменяя существующий файл. */
fun replacePreparedMedia(prepared: File, target: File) {
    Files.move(prepared.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}
