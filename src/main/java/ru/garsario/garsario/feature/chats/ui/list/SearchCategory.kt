/*
 * Lists the categories that global search state can select, each pairing a wire string with the
 * Russian label shown for it.
 */
package ru.garsario.garsario.feature.chats.ui.list

enum class SearchCategory(val wire: String?, val label: String) {
    /**
     * All alone has a null wire value; every other entry carries a string.
     */
    All(null, "Все"),
    Photo("photo", "Фото"),
    Gif("gif", "GIF"),
    Link("link", "Ссылки"),
    Video("video", "Видео"),
    Document("document", "Документы"),
    Audio("audio", "Аудио"),
    Poll("poll", "Опросы"),
    Event("event", "События"),
}
