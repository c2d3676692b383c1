@file:JvmName("MessageSearchViewModelKt")

package ru.garsario.garsario.feature.chats.ui.search

/** Какой экран показать по состоянию — одно правило для обоих режимов поиска
 *  (глобального и внутри чата), пока они живут на общей [MessageSearchSession]. */
fun searchBody(s: MessageSearchUiState): SearchBody = when {
    s.error != null -> SearchBody.Failed(s.error)
    s.loading -> SearchBody.Searching
    // Checked after error and loading; with fewer than two characters after trimming, Hint
    // replaces any earlier results.
    s.input.trim().length < 2 -> SearchBody.Hint
    s.searched && s.items.isEmpty() -> SearchBody.NothingFound(s.query)
    else -> SearchBody.Results
}
