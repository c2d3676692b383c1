/*
 * Lists the file types a picker may offer, as a set of lower-case extensions for each kind, where
 * Any applies no filter.
 */
package ru.garsario.garsario.ui.platform

/** Which files a [FilePicker] dialog offers, by lower-case extension; null [extensions] takes any file. */
enum class PickKind(val extensions: Set<String>?) {
    Images(setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")),
    ImagesAndVideos(setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp", "mp4", "m4v", "mov", "3gp", "webm", "mkv")),
    Any(null),
}
