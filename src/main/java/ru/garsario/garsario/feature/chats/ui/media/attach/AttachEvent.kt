package ru.garsario.garsario.feature.chats.ui.media.attach

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

/**
 * События от [AttachViewModel] к UI кнопки прикрепления.
 */
sealed interface AttachEvent {
    /**
     * Готовые attachments — отправляются через [dispatchMedia].
     */
    data class Ready(
        val attachments: List<Attachment>,
        /**
         * Проверка, можно ли ещё отправлять; null — без проверки.
         */
        val stillAuthorized: (() -> Boolean)? = null,
    ) : AttachEvent

    /**
     * Готовые медиа-сообщения — отправляются через [dispatchMedia].
     */
    data class Send(
        val messages: List<OutgoingMedia>,
        /** См. [Ready.stillAuthorized]. */
        val stillAuthorized: (() -> Boolean)? = null,
        val disposition: ((Boolean) -> Unit)? = null,
    ) : AttachEvent

    /** Текст для показа через `MediaSnackState`. */
    data class Snack(val text: String) : AttachEvent
}
