package ru.garsario.garsario.feature.chats.ui.media.prep

/** Формат сжатой картинки: расширение файла и mime. */
enum class PhotoFormat(val ext: String, val mime: String) {
    /**
     * ext has no leading dot; newTemp adds one.
     */
    Webp("webp", "image/webp"),
    Jpeg("jpg", "image/jpeg"),
}
