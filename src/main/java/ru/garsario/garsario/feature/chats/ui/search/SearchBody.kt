/*
 * Variants of the search screen that searchBody picks; NothingFound carries the query, Failed the
 * error.
 */
package ru.garsario.garsario.feature.chats.ui.search

sealed interface SearchBody {
    data object Hint : SearchBody
    data object Searching : SearchBody
    data class NothingFound(val query: String) : SearchBody
    data object Results : SearchBody
    data class Failed(val text: String) : SearchBody
}
