/*
 * Stages a frame JPEG and a meta file in a fresh temp directory under cacheRoot, lets prepare fill
 * them, and runs commit inside a publication only when prepare returns true, always deleting the
 * staged files afterwards. trimPublishedFrames deletes the finished files that CacheTrim picks,
 * skipping `.part` files and keep, one publication per deletion.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File
import java.nio.file.Files

import ru.garsario.garsario.feature.chats.data.MediaPublication

suspend fun publishPreparedFrame(
    cacheRoot: File,
    publication: MediaPublication,
    prepare: suspend (jpg: File, meta: File) -> Boolean,
    commit: (jpg: File, meta: File) -> Unit,
) {
    publication.publish { }
    val stage = Files.createTempDirectory(cacheRoot.toPath(), "sent-frame-").toFile()
    val jpg = File(stage, "frame.jpg")
    val meta = File(stage, "duration.txt")
    try {
        // If prepare returns false or throws, commit never runs, and the finally block still
        // cleans up.
        if (prepare(jpg, meta)) publication.publish { commit(jpg, meta) }
        publication.publish { }
    } finally {
        File(jpg.path + ".raw").delete()
        jpg.delete()
        meta.delete()
        // The directory goes last because File.delete fails on a non-empty directory.
        stage.delete()
    }
}

/** Обрезка опубликованных кадров вне [keep] до 50 МиБ; не закомиченные `.part` не трогает. */
fun trimPublishedFrames(dir: File, keep: Set<File>, publication: MediaPublication) {
    // A null listFiles result, such as a missing dir, ends the trim without deleting anything.
    val entries = dir.listFiles()
        ?.filter { it.isFile && !it.name.endsWith(".part") }
        ?.map { CacheTrim.Entry(it.path, it.length(), it.lastModified()) }
        ?: return
    // 52_428_800 is 50 × 1024 × 1024 bytes. keep is compared by path string.
    CacheTrim.victims(entries, 52_428_800L, keep.map { it.path }.toSet())
        .forEach { publication.publish { File(it.key).delete() } }
}
