/*
 * Builds a new recent-search list and never changes old. The search session stores the returned
 * list in its state.
 */
package ru.garsario.garsario.feature.chats.ui.list

// Недавние глобальные запросы: дедуп + MRU, не более 12. Пустой запрос без категории не пишется.
internal fun rememberSearch(
    old: List<RecentSearch>,
    entry: RecentSearch,
): List<RecentSearch> {
    // A blank query with a specific category is still remembered.
    if (entry.query.isBlank() && entry.category == SearchCategory.All) return old
    // The new entry moves to the front and an exact query+category match is removed, so the list
    // holds at most 12 entries.
    return (listOf(entry) + old.filterNot {
        // Label and avatar are not compared. For example, remembering A/All with a new label on
        // top of [A/All, B/All] gives [A/All with the new label, B/All].
        it.query == entry.query && it.category == entry.category
    }).take(12)
}
