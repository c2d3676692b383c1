/*
 * Describes one candidate found by a relative search, builds it from a JSON object, and turns a
 * surname and first name into a search string; fullName is derived from the name parts rather than
 * stored.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/**
 * Один найденный кандидат-совпадение.
 */
data class KinMatch(
    val id: String,
    val login: String,
    val lastName: String?,
    val firstName: String?,
    val middleName: String?,
    val maidenName: String?,
    val avatarUrl: String?,
) {
    /**
     * Recomputed on each read and, being outside the constructor, not part of equals or copy.
     */
    val fullName: String get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    companion object {
        fun fromJson(j: JsonObject): KinMatch? {
            // Without an id the whole candidate is discarded and null is returned.
            val id = j.kinStringOrNull("id") ?: return null
            return KinMatch(
                id = id,
                login = j.kinString("login"),
                lastName = j.kinStringOrNull("lastName"),
                firstName = j.kinStringOrNull("firstName"),
                middleName = j.kinStringOrNull("middleName"),
                maidenName = j.kinStringOrNull("maidenName"),
                avatarUrl = j.kinStringOrNull("avatarUrl"),
            )
        }

        /**
         * Поисковая строка «фамилия имя»: части обрезаются, пустые пропускаются.
         * Возвращает null, если запрос короче 3 символов.
         */
        fun searchQuery(lastName: String, firstName: String): String? {
            // Example: "Ли" and "Ан" give "Ли Ан", length 5; the joining space counts toward the
            // limit.
            val q = listOf(DartCompat.trim(lastName), DartCompat.trim(firstName)).filter { it.isNotEmpty() }.joinToString(" ")
            return if (q.length >= 3) q else null
        }
    }
}
