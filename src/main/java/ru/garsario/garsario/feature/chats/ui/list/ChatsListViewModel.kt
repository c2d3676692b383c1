package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.TypingSignal

private const val FRESH_ENOUGH_MS = 5_000L

/** The most a user can keep pinned: pinning the sixth is refused. */
internal const val PIN_LIMIT_TEXT = "Можно закрепить не более 5 чатов"

/**
 * Build the whole screen state from the loaded chats + the view criteria.
 *
 * A loaded list is Ready; otherwise a failed fetch that is no longer loading
 * shows the error board, and anything else shows the loading board.
 */
internal fun buildChatsListState(
    list: List<ChatSummary>,
    loaded: Boolean,
    missedCalls: Int,
    isAdmin: Boolean,
    flags: ListFlags,
    view: ListView = ListView(),
    myId: String? = null,
    favorites: Set<String> = emptySet(),
    // Typing signals keyed by chat id.
    typing: Map<String, TypingSignal> = emptyMap(),
): ChatsListUiState {
    val personal = personalChats(list)
    // Main chats feed the unread count and the list for a blank query; the id
    // set covers every personal chat.
    val mains = mainChats(personal)
    // A hash set keeps the membership check per selected id constant-time.
    val privateIds = personal.mapTo(HashSet()) { it.id }

    // A loaded list always stays Ready, even if a later refresh fails or is still running.
    val body = when {
        loaded -> ChatsListBody.Ready
        // A failure shows the error board only once loading has stopped, so a retry in progress
        // shows the loading board.
        flags.failed && !flags.loading -> ChatsListBody.Failed
        else -> ChatsListBody.Loading
    }

    val filter = view.filter
    val query = view.query
    // A blank query lists only the main chats; a search covers every personal chat.
    val searchScope = if (query.isBlank()) mains else personal
    val active = filterChats(searchScope, filter, favorites, query)
    // Archived chats ignore the query and the filter.
    val archived = archivedChats(personal)

    // Category tabs come from the full list, not just the personal chats.
    return ChatsListUiState(
        body = body,
        personal = personal,
        families = familyTabs(list),
        unreadChats = mains.count { it.hasUnread },
        shown = active,
        missedCalls = missedCalls,
        archived = archived,
        favorites = favorites,
        // Drops selected ids of chats no longer in the list.
        selected = view.selected.filterTo(HashSet()) { it in privateIds },
        // Only chats present in the list keep a typing label.
        typing = typing.mapNotNull { (chatId, signal) ->
            val chat = personal.firstOrNull { it.id == chatId } ?: return@mapNotNull null
            // The label depends on whether the chat is direct.
            chatId to typingLabel(signal, chat.isDirect)
        }.toMap(),
        isAdmin = isAdmin,
        refreshing = flags.refreshing,
        myId = myId,
        filter = filter,
        query = query,
    )
}

/**
 * A 400 on pinning means the pin limit was hit; everything else goes through
 * the standard mapping.
 */
internal fun pinErrorText(e: Throwable): String =
    if (ApiErrors.status(e) == 400) PIN_LIMIT_TEXT else ApiErrors.message(e)
