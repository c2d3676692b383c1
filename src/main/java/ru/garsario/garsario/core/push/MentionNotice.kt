/*
 * Decides whether an incoming message may raise a notice: the global, DND and profile switches
 * come first, then the own-message and mute checks.
 */
package ru.garsario.garsario.core.push

internal fun messageMayNotify(
    global: Boolean,
    dnd: Boolean,
    profileMessages: Boolean,
    ownId: String?,
    senderId: String?,
    muted: Boolean,
    mentioned: Boolean,
): Boolean {
    if (!global || dnd || !profileMessages) return false
    // An unknown own id blocks every notice.
    if (ownId == null || senderId == ownId) return false
    // A mention overrides mute but not the switches checked above.
    return !muted || mentioned
}
