package ru.garsario.garsario.feature.chats.ui.media.attach

/**
 * Диалоги при прикреплении: видео слишком тяжёлое или файл слишком большой;
 * `bytes` — размер в байтах.
 */
sealed interface AttachDialog {
    /**
     * Data classes, so two dialogs with the same byte size compare equal.
     */
    data class VideoTooHeavy(val bytes: Long) : AttachDialog
    data class FileTooBig(val bytes: Long) : AttachDialog
}
