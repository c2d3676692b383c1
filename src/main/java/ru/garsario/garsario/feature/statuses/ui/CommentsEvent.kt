/*
 * Two variants: Sent carries no data, while Message carries text.
 */
package ru.garsario.garsario.feature.statuses.ui

/**
 * Одноразовые события комментариев.
 */
sealed interface CommentsEvent {
    data object Sent : CommentsEvent
    data class Message(val text: String) : CommentsEvent
}
