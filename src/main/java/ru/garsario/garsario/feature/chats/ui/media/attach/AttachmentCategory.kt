/*
 * Declares the attachment categories, whose order also gives the sheet's tab index.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

/**
 * Constant names are part of choice keys, so renaming one changes keys.
 */
enum class AttachmentCategory {
    Media,
    Document,
}
