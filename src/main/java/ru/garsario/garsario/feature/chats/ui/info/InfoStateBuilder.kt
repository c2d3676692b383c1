/*
 * Builds the chat info screen state from the core state, the chat list, favourites, the current
 * user and the attachment counts. The chat's summary is looked up by chatId. When it is absent,
 * muted, pinned and blocked fall back to false and the member count falls back to zero. The menu,
 * presence label and common groups are then derived from the summary and the core state.
 */
package ru.garsario.garsario.feature.chats.ui.info

import java.time.Instant

import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatPresence

/**
 * Собирает ChatInfoUiState из состояния экрана, списка чатов, избранного, пользователя и счётчиков.
 */
internal class InfoStateBuilder(
    private val viewModel: ChatInfoViewModel,
) {
    suspend operator fun invoke(
        c: ChatInfoViewModel.Core,
        chats: List<ChatSummary>,
        favs: Set<String>,
        me: UserModel?,
        n: ChatInfoViewModel.Counts,
    ): ChatInfoUiState {
        // Null when the chat is missing from the list. Whether it was found is passed on as a flag
        // to both the menu and the state.
        val summary = chats.firstOrNull { it.id == viewModel.chatId }
        val info = viewModel.resolveInfo(summary)
        val menu = InfoMenu.of(info, summary != null, c.members?.myRole, me?.id)
        // «в сети/был» — только для личного чата.
        val status = if (info.direct) ChatPresence.label(c.presence, Instant.ofEpochMilli(viewModel.gw.nowMs()), viewModel.gw.zone()) else null
        // Общие группы — только когда они известны.
        val common =
            if (c.commonKnown) {
                ChatInfoRules.commonGroups(c.serverCommon, chats, c.hisChats)
            } else {
                null
            }
        // The arguments are positional, so their order must match the ChatInfoUiState constructor.
        return ChatInfoUiState(
            info,
            menu,
            me,
            status,
            c.card,
            c.cardLoading,
            summary != null,
            summary?.muted ?: false,
            summary?.pinned ?: false,
            viewModel.chatId in favs,
            summary?.peerBlocked ?: false,
            n.media,
            n.starred,
            c.members,
            c.membersLoading,
            c.membersUnavailable,
            summary?.membersCount ?: 0,
            common,
            c.exporting,
            c.avatarUploading,
        )
    }
}
