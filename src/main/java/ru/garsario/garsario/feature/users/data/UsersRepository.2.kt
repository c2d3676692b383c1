package ru.garsario.garsario.feature.users.data

import kotlinx.serialization.json.JsonObject

private const val DISK_SESSIONS = "sessions"

/** Трёхсторонний merge настроек: ключ, который в моей копии отличается от base,
 *  побеждает `theirs`; ключ, удалённый у меня, удаляется и из результата. */
fun mergeSettings(base: JsonObject, mine: JsonObject, theirs: JsonObject): JsonObject {
    val out = theirs.toMutableMap()
    for (k in base.keys + mine.keys) {
        val m = mine[k]
        if (m != base[k]) {
            if (m == null) out.remove(k) else out[k] = m
        }
    }
    return JsonObject(out)
}
