/*
 * Events for the statuses UI; the only kind carries toast text.
 */
package ru.garsario.garsario.feature.statuses.ui

sealed interface StatusesEvent {
    data class Toast(val text: String) : StatusesEvent
}
