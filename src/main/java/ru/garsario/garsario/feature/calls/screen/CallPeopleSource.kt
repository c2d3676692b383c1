package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.engine.InvitedPeer

/**
 * Read-only source for call-specific identity; every member defaults to "unknown".
 */
interface CallPeopleSource {
    /** Cached room roster; null when none is known. */
    suspend fun room(roomId: String): CallRoomInfo? = null

    /** Cached per-person identity; null when none is known. */
    suspend fun cached(userId: String): CallPerson? = null

    /** Looks a person up explicitly; null when none is found. */
    suspend fun fetch(userId: String): CallPerson? = null

    /** The current account's user id, if known. */
    fun myUserId(): String? = null

    /** The current account's avatar URL, if known. */
    fun myAvatarUrl(): String? = null

    /**
     * Keeps every default, so all lookups return null. Usable wherever no identity data is wired
     * in.
     */
    object None : CallPeopleSource
}

/** Аватар: свой непустой важнее, иначе непустое фото с карточки [person]. */
fun avatarOf(own: String?, person: CallPerson?): String? =
    own?.ifBlank { null } ?: person?.avatarUrl?.ifBlank { null }

/**
 * Мержим людей поверх серверного состояния: из [people] берём только аватар,
 * всё прочее — из сервера. Если ни один аватар не изменился, возвращается
 * тот же экземпляр состояния.
 */
fun withPeople(
    s: CallEngineState, people: Map<String, CallPerson>,
): CallEngineState {
    // Нет данных — вернём тот же экземпляр.
    if (people.isEmpty()) return s
    var touched = false
    val peers = s.peers.map { p: CallPeer ->
        val av = avatarOf(p.avatarUrl, people[p.userId])
        // Own non-blank avatar wins; a blank own avatar with no card becomes null, which counts as
        // a change.
        if (av == p.avatarUrl) {
            p
        } else {
            p.copy(avatarUrl = av).also { touched = true }
        }
    }
    val invited = s.invited.map { p: InvitedPeer ->
        val av = avatarOf(p.avatarUrl, people[p.id])
        if (av == p.avatarUrl) {
            p
        } else {
            p.copy(avatarUrl = av).also { touched = true }
        }
    }
    // No avatar changed: the same instance returns, so callers may compare by identity.
    return if (touched) s.copy(peers = peers, invited = invited) else s
}

/** Id участников и приглашённых, которых ещё нет в [asked], без повторов
 * и в порядке появления. */
fun peopleToAsk(s: CallEngineState, asked: Set<String>): List<String> {
    // An id both peer and invited is kept once, in peer order.
    val out = LinkedHashSet<String>()
    for (p in s.peers) if (p.userId !in asked) out.add(p.userId)
    for (p in s.invited) if (p.id !in asked) out.add(p.id)
    return out.toList()
}
