package ru.garsario.garsario.feature.calls.screen.invite

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/** Человек на листе приглашения. */
data class InvitePerson(
    val id: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val middleName: String? = null,
    val maidenName: String? = null,
    val login: String? = null,
    val avatarUrl: String? = null,
) {
    /** Полное имя; если пусто — «Участник». */
    val name: String
        get() = DartCompat.trim(Names.composeFullName(lastName, firstName, middleName, maidenName))
            .let { it.ifEmpty { "Участник" } }

    /**
     * q must already be lowercase. A missing login adds only a trailing space.
     */
    fun matches(q: String): Boolean =
        "$name ${login ?: ""}".lowercase().contains(q)
}

/** Человек из JSON пользователя; без id — null. */
internal fun personOf(j: JsonObject): InvitePerson? {
    // Numeric ids count too, because text turns 42 into "42".
    val id = j.text("id") ?: ""
    if (id.isEmpty()) return null
    return InvitePerson(
        id,
        j.text("firstName"),
        j.text("lastName"),
        j.text("middleName"),
        j.text("maidenName"),
        j.text("login"),
        j.string("avatarUrl"),
    )
}

// ── Источник «недавние» из истории звонков — чистая функция ──
//
// Личный звонок (есть `peerId`): собеседник = peerId, с названием и аватаром чата.
// Иначе берётся звонящий (`callerId`) с его именем и аватаром. Без себя и без повторов.

internal fun recentFromHistory(items: List<JsonObject>, myId: String?): List<InvitePerson> {
    val seen = HashSet<String>()
    return items.mapNotNull { e ->
        val peerId = e.string("peerId")
        val direct = !peerId.isNullOrEmpty()
        // Only a non-empty string peerId marks a direct call; otherwise callerId is used.
        val id = if (direct) peerId ?: "" else e.string("callerId") ?: ""
        // seen.add returns false for a repeat, so the first entry per id in the list wins. Empty
        // ids and myself are dropped.
        if (id.isEmpty() || id == myId || !seen.add(id)) return@mapNotNull null
        val callerName = DartCompat.trim(e.string("callerName") ?: "")
        // The shown title goes into firstName. login stays empty unless mergeRecent swaps in the
        // full record.
        InvitePerson(
            id,
            if (direct) e.string("chatTitle") ?: callerName else callerName,
            "",
            login = "",
            avatarUrl = if (direct) e.string("chatAvatarUrl") else e.string("callerAvatarUrl"),
        )
    }
}

/** Подставляет полные данные человека по id, если он есть в общем списке. */
internal fun mergeRecent(recent: List<InvitePerson>, all: List<InvitePerson>): List<InvitePerson> {
    // For duplicate ids the last entry in all wins. Recent people missing from all stay as built
    // from history.
    val byId = all.associateBy { it.id }
    return recent.map { byId[it.id] ?: it }
}

/** Все люди без меня, без повторов по id. */
internal fun everyoneExcept(all: List<InvitePerson>, myId: String?): List<InvitePerson> =
    all.filter { it.id != myId }.distinctBy { it.id }

/**
 * Готовит оба списка. В «все» не попадают уже показанные в «недавних»;
 * «все» сортируются по имени. Фильтр — по имени и логину.
 */
internal fun inviteSections(
    all: List<InvitePerson>,
    recent: List<InvitePerson>,
    query: String,
): InviteSections {
    // Trim and lowercase once here, because matches compares against lowercase text.
    val q = DartCompat.trim(query).lowercase()
    val shownRecent = if (q.isEmpty()) recent else recent.filter { it.matches(q) }
    val recentIds = shownRecent.map { it.id }.toHashSet()
    val rest = all
        .filter { it.id !in recentIds }
        .filter { q.isEmpty() || it.matches(q) }
        .sortedBy { it.name.lowercase() }
    return InviteSections(
        shownRecent,
        rest,
    )
}

/** Значение поля как текст: примитив — его содержимое, иное — JSON; нет или null — null. */
private fun JsonObject.text(key: String): String? {
    val v = this[key]
    return if (v != null && v != JsonNull) (if (v is JsonPrimitive) v.content else v.toString()) else null
}

/** Значение поля, только если это строка. */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
