package ru.garsario.garsario.feature.chats.ui.info

/** A group of items sharing a month header (`March 2026`). */
data class MonthSection<T>(
    val title: String,
    val items: List<T>,
)
