/*
 * Decides whether a chat row's avatar offers the status action. It combines the server status flag
 * with the story badge from the shared avatar snapshot, then excludes rows that can never have
 * one.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.avatar.AvatarStoryBadges
import ru.garsario.garsario.ui.avatar.StoryBadgeTone
import ru.garsario.garsario.ui.avatar.storyBadgeTone

/**
 * Есть ли у аватарки личного чата действующий ориентир: серверная метка
 * `hasStatus` собеседника или история из локального снимка
 * [AvatarStoryBadges]. Для чата без peerId, системного аккаунта,
 * заблокированного собеседника и чата с самим собой — нет.
 */
fun hasActionableStatusAvatar(chat: ChatSummary): Boolean {
    // Only direct chats qualify. Any other chat returns false before the snapshot is read.
    if (!chat.isDirect) return false
    // The story tone is computed against the current clock, so the result for the same chat can
    // change over time.
    val story = storyBadgeTone(
        AvatarStoryBadges.store.drawSnapshot.value.users[chat.peerId],
        System.currentTimeMillis(),
    )
    // When there is no status flag and the story tone is None, there is nothing to show, so the
    // remaining checks are skipped.
    if (!chat.peerHasStatus && story == StoryBadgeTone.None) return false
    val id = chat.peerId
    // A status or story alone is not enough. These rows never get an actionable avatar.
    if (id.isNullOrBlank() || chat.isSystemAccount || chat.peerBlocked || chat.isSelf) return false
    return true
}
