package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.core.model.SystemAccount

/**
 * Descriptor of a chat's identity as shown in its screen. `peerId` is set for
 * a one-to-one conversation and may be a regular user id or a system account
 * id; `systemKey` is `events`/`announcements`/`voting` for canonical
 * family-hub chats; `familyId` marks a chat bound to a family; `isSelf` marks
 * a private chat with self.
 */
data class ChatInfo(
    val chatId: String,
    val title: String,
    val peerId: String?,
    val type: String,
    val systemKey: String?,
    val avatarUrl: String?,
    val familyId: String?,
    val isSelf: Boolean = false,
) {
    /** Chats with a system account are read-only. */
    val readOnly: Boolean get() = SystemAccount.isSystem(peerId)

    /**
     * Direct (one-to-one) chat — identified by a peer account, or the
     * self-chat. The peer may be a real user or a system account.
     */
    val direct: Boolean get() = peerId != null || isSelf

    /**
     * A group chat that is neither a canonical family-hub chat nor a
     * one-to-one conversation.
     */
    val canGroupCall: Boolean
        get() = systemKey == null && peerId == null && type != "direct"

    /**
     * A real direct chat can start a peer call, except self-chat and system
     * accounts. A group chat can start a group call.
     */
    val canCall: Boolean
        get() = !isSelf && !readOnly && (canGroupCall || peerId != null)

    /** True for the canonical chat inside a family hub that carries events. */
    val isEventsChat: Boolean get() = systemKey == "events"

    /** True for the canonical chat inside a family hub used for announcements. */
    val isAnnouncementsChat: Boolean get() = systemKey == "announcements"

    /** True for the canonical chat inside a family hub used for votings. */
    val isVotingChat: Boolean get() = systemKey == "voting"

    /** True for any of the three canonical family-hub chats. */
    val isModerated: Boolean get() = isEventsChat || isAnnouncementsChat || isVotingChat

    /** True for a family chat bound to a family. */
    val isFamilyHub: Boolean get() = type == "family" && familyId != null

    /**
     * Adding people is available only on user-managed group/private chats,
     * not on family-hub, family-bound or one-to-one chats.
     */
    val canAddPeople: Boolean
        get() =
            (type == "group" || type == "private") &&
                systemKey == null &&
                familyId == null &&
                peerId == null
}
