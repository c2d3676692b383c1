package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.feature.profile.data.PublicCard
import kotlinx.serialization.json.JsonObject

/** Публичные данные человека в звонке, взятые с его карточки профиля:
 * фото и пол. null-поля — значение неизвестно. */
data class CallPerson(
    val avatarUrl: String? = null,
    val female: Boolean? = null,
) {
    companion object {
        /** Разбор публичной карточки: непустое фото и пол через [femaleOf]. */
        fun fromCard(j: JsonObject): CallPerson {
            val c = PublicCard.fromJson(j)
            // A blank photo becomes null, meaning unknown. Gender matching in femaleOf is exact
            // and case-sensitive, so "Female" or a blank value gives null.
            return CallPerson(
                avatarUrl = c.avatarUrl?.ifBlank { null },
                female = femaleOf(c.gender),
            )
        }

        /** "female" -> true, "male" -> false, иначе null. */
        fun femaleOf(gender: String?): Boolean? = when (gender) {
            "female" -> true
            "male" -> false
            else -> null
        }
    }
}
