/*
 * Holds the text, route and avatars of one desktop notice, along with the owner fields that
 * owned() checks.
 */
package ru.garsario.garsario.core.push

import ru.garsario.garsario.core.sound.MessageTone

/**
 * One notice for the tray or a toast. [ownerId] and [ownerSession] tie it to the account and the
 * [NotificationOwnership] epoch it was made for; [messageId] is the message it points at.
 */
data class DesktopNotice(
    val title: String,
    val text: String,
    val route: Any? = null,
    val messageTone: MessageTone? = null,
    val actorAvatarUrl: String? = null,
    val groupAvatarUrl: String? = null,
    val ownerId: String? = null,
    val ownerSession: Long = 0,
    val messageId: String? = null,
) {
    /**
     * Compares the notice with the ownership's current owner, so a notice whose ownerId is null is
     * never owned.
     */
    fun owned(ownership: NotificationOwnership): Boolean = ownership.accepts(this, ownership.owner)
}
