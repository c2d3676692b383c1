package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * The interaction contract the message bubble has with whoever hosts it.
 * [onContextAnchor], [onForward] and [onSwipeReply] default to no-op, so a
 * host only overrides those it supports.
 */
interface BubbleActions {
    /** Overlay entry point: a preview of the message plus a reaction strip
     *  and the action sheet. */
    fun onLongPress(m: ChatMessage)

    /** Overlay anchoring: the bubble reports its on-screen bounds so the host
     *  can ghost it under the half-sheet and float a real copy over the scrim. */
    fun onContextAnchor(m: ChatMessage, bounds: IntRect?) {}

    /** Single tap: enter selection / toggle. */
    fun onTap(m: ChatMessage)

    /** Toggle this message in the selection (checkbox tap). */
    fun onToggleSelect(m: ChatMessage)

    /** Tap on the quoted-reply block — scroll to the original. */
    fun onQuoteTap(m: ChatMessage)

    /** Tap the sender avatar/name — open that user's profile. */
    fun onAuthor(m: ChatMessage)

    /** Tap a quick-reaction pill — toggle this emoji on the message. */
    fun onReact(m: ChatMessage, emoji: String)

    /** Tap to play a call recording. */
    fun onCallRecord(m: ChatMessage, video: Boolean)

    /** Toggle collapse/expand of the call-session day keyed [dayKey]. */
    fun onToggleDay(dayKey: Int)

    /** Select every message of the call-session day keyed [dayKey]. */
    fun onSelectDay(dayKey: Int)

    /** Forward this message to another of my chats. */
    fun onForward(m: ChatMessage) {}

    /** Swipe right on the bubble — reply-quote it. */
    fun onSwipeReply(m: ChatMessage) {}

    /** The row of this message came into composition / left it. */
    fun onMessageShown(m: ChatMessage) {}
    fun onMessageHidden(m: ChatMessage) {}

    /** The row left composition: stop the media download it started for the message [serverId]. */
    fun cancelMediaDownload(serverId: String?) {}
}
