/*
 * Holds compile-time Russian labels for the attachment menu actions and a folder-open failure
 * message.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

internal object AttachmentMenuTexts {
    const val OPEN = "Открыть"
    const val SAVE_AS = "Сохранить как…"
    const val SHOW_IN_FOLDER = "Показать в папке"
    const val SHOW_FAILED = "Не удалось открыть папку"
}
