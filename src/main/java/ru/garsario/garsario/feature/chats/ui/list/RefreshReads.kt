/*
 * Suspends until the view model's reads source refreshes, and lets any exception reach the caller.
 */
package ru.garsario.garsario.feature.chats.ui.list

internal suspend fun ChatsListViewModel.refreshReads() {
    reads.refresh()
}
