/*
 * Enumerates three tabs, each carrying its display title.
 */
package ru.garsario.garsario.feature.chats.ui.info

/**
 * Declaration order sets each tab's ordinal.
 */
internal enum class MediaTab(val title: String) {
    Media("Медиа"),
    Links("Ссылки"),
    Docs("Документы"),
}
