/*
 * Holds the fixed Russian labels, actions and result messages of the full-screen media viewer,
 * plus three helpers that build text from a count, a chat title or a thumbnail position.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

/**
 * Строки полноэкранного просмотра медиа.
 */
object GalleryTexts {
    const val BACK = "Назад"
    const val MORE = "Ещё"

    const val SAVE = "Сохранить в галерею"
    const val SHARE = "Поделиться"
    const val SHOW_IN_CHAT = "Показать в чате"
    const val FORWARD = "Переслать"
    const val DELETE = "Удалить"
    const val FAVORITE = "Избранное"
    const val FAVORITE_ADD = "Добавить в избранное"
    const val FAVORITE_REMOVE = "Убрать из избранного"
    const val REPLY = "Ответ"
    const val REPLY_LONG = "Ответить на это сообщение"
    const val REACT = "Поставить реакцию"

    const val PLAY_VIDEO = "Смотреть видео"

    const val SAVED = "Сохранено в галерею, папка «HEON»"
    const val SAVE_FAILED = "Не удалось сохранить. Проверьте интернет и попробуйте ещё раз."
    const val SAVE_USE_SHARE = "На этом телефоне сохраните через «Поделиться» — выберите там галерею."
    const val SHARE_FAILED = "Не удалось подготовить файл. Проверьте интернет и попробуйте ещё раз."
    const val FAVORITE_ADDED = "Добавлено в избранное"
    const val FAVORITE_REMOVED = "Убрано из избранного"

    const val DELETE_TITLE = "Удалить сообщение?"

    /**
     * Counts above one add the attachment total in parentheses, so 3 ends the long text with
     * "(3)"; 1, 0 and negatives all get the short sentence.
     */
    fun deleteText(attachments: Int): String =
        if (attachments > 1) {
            "Сообщение исчезнет у всех участников чата вместе со всеми фото в нём ($attachments)."
        } else {
            "Оно исчезнет у всех участников чата."
        }

    /**
     * A null title falls back to the word "чат".
     */
    fun forwarding(title: String?): String = "Пересылаем: ${title ?: "чат"}"

    /**
     * The index is printed as given, with no shift: (true, 2, 5) gives "Видео 2 из 5".
     */
    fun thumb(video: Boolean, index: Int, total: Int): String =
        (if (video) "Видео" else "Фото") + " $index из $total"
}
