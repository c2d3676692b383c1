/*
 * Groups the callbacks for the chat info UI into one immutable value, so they can be passed around
 * and replaced with copy as a single parameter.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.CommonGroup

/**
 * Every handler except onReport defaults to a no-op, so callers set only the ones they need.
 * onReport defaults to null, so an absent handler can be told apart from one that does nothing. As
 * a data class, equality compares lambdas by reference, so a copy holding a fresh lambda is
 * unequal.
 */
internal data class ChatInfoActions(
    val onBack: () -> Unit = {},
    val onCall: (video: Boolean) -> Unit = {},
    val onSearch: () -> Unit = {},
    val onAddMembers: () -> Unit = {},
    val onMedia: () -> Unit = {},
    val onStarred: () -> Unit = {},
    val onMuted: (Boolean) -> Unit = {},
    val onPinned: (Boolean) -> Unit = {},
    val onFavorite: (Boolean) -> Unit = {},
    val onAvatar: () -> Unit = {},
    val onChangeAvatar: () -> Unit = {},
    val onPhone: (String) -> Unit = {},
    val onMember: (ChatMember) -> Unit = {},
    val onCommonGroup: (CommonGroup) -> Unit = {},
    val onCreateGroupWith: () -> Unit = {},
    val onShareContact: () -> Unit = {},
    val onExport: () -> Unit = {},
    val onFamilySettings: () -> Unit = {},
    val onTree: () -> Unit = {},
    val onSubgroups: () -> Unit = {},
    val onBlock: (Boolean) -> Unit = {},
    val onReport: (() -> Unit)? = null,
    val onLeave: () -> Unit = {},
    val onMemberAnchor: (userId: String, bounds: IntRect) -> Unit = { _, _ -> },
)
