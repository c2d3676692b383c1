/*
 * Holds a start and end index with a query string, compared by value.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class MentionsQuery(
    val start: Int,
    val end: Int,
    val query: String,
)
