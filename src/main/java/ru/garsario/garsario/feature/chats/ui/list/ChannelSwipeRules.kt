/*
 * Maps a channel row's pinned, muted and ownership flags to swipe actions, then turns each action
 * into a labelled, coloured SwipeButton whose click passes that action back to the caller.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.icons.XionIcons

/** Свайпы строки канала: закрепление, звук и выход из канала. */
fun channelStartActions(c: ChatSummary): List<ChannelAction> =
    listOf(if (c.pinned) ChannelAction.Unpin else ChannelAction.Pin)

/**
 * Mute or Unmute always comes first, and Leave is added only for non-owners, so an owner gets one
 * end button and everyone else gets two.
 */
fun channelEndActions(c: ChatSummary): List<ChannelAction> = buildList {
    add(if (c.muted) ChannelAction.Unmute else ChannelAction.Mute)
    if (!c.channelOwner) add(ChannelAction.Leave)
}

/**
 * The buttons keep the order of kinds, so the rules above decide their on-screen order.
 */
fun channelSwipeButtons(
    kinds: List<ChannelAction>,
    action: (ChannelAction) -> Unit,
): List<SwipeButton> = kinds.map { kind ->
    val label = when (kind) {
        ChannelAction.Pin -> "Закрепить"
        ChannelAction.Unpin -> "Открепить"
        ChannelAction.Mute -> "Без звука"
        ChannelAction.Unmute -> "Со звуком"
        ChannelAction.Leave -> "Покинуть"
    }
    val icon = when (kind) {
        ChannelAction.Pin -> XionIcons.pushPinOutlined
        ChannelAction.Unpin -> XionIcons.pushPin
        ChannelAction.Mute -> XionIcons.notificationsOffOutlined
        ChannelAction.Unmute -> XionIcons.notificationsActiveOutlined
        ChannelAction.Leave -> XionIcons.logout
    }
    // Only Leave is drawn in red. Every other action uses the shared gray.
    SwipeButton(
        label = label,
        icon = icon,
        color = if (kind == ChannelAction.Leave) Color(0xFFB3261E) else SwipeColors.Gray,
        onClick = { action(kind) },
    )
}
