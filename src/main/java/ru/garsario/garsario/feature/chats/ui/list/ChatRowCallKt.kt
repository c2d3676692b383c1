/*
 * Checks whether a tapped chat row may still start a call by comparing the row captured at tap
 * time with the live row and the session owner. Any mismatch returns null and the tap is dropped.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Актуальная строка для старта звонка или null.
 *
 * Строка годится, только если ожидаемый владелец сессии задан и совпадает с
 * текущим, [current] — тот же чат, что [captured] (id, peerId, type), и она
 * проходит [chatRowCanCall].
 */
fun currentCallRow(
    captured: ChatSummary,
    current: ChatSummary?,
    expectedOwner: String?,
    owner: String?,
): ChatSummary? {
    // With no live row there is nothing to call from, so null is returned before the owner is
    // checked.
    if (current == null) return null
    // A null or blank expected owner never matches, so the tap is dropped even when owner is also
    // null.
    if (expectedOwner.isNullOrBlank() || expectedOwner != owner) return null
    // The ids are compared first, so a different chat is rejected before its peer or type is
    // looked at.
    if (current.id != captured.id) return null
    // A matching id is not enough. A changed peer or type means the row no longer describes the
    // tapped chat.
    if (current.peerId != captured.peerId) return null
    if (current.type != captured.type) return null
    // Живая строка обязана снова пройти тот же предикат, что и при показе свайпа.
    if (!chatRowCanCall(current, owner)) return null
    // The live row is returned, not the captured one, so the caller starts the call with current
    // data.
    return current
}
