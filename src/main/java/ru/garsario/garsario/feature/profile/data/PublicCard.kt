/*
 * Models a member's public card built from a JSON object and turns its optional fields into
 * labelled display rows. fromJson reads each key through the text helper, which accepts only
 * string primitives; missing required strings become empty and optional ones stay null. rows()
 * then emits rows in a fixed order, skipping null or empty values, and passes phones through
 * readablePhone before display.
 */
package ru.garsario.garsario.feature.profile.data

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.core.util.PhoneFormatter

/** Общедоступная карточка участника. */
data class PublicCard(
    val id: String,
    val login: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val secondName: String? = null,
    val maidenName: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val bio: String? = null,
    val birthDate: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    val gender: String? = null,
    val maritalStatus: String? = null,
) {
    val fullName: String get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    /** Заголовок для звонка: фамилия + имя. */
    val callTitle: String get() = "$lastName $firstName".trim()

    /** Непустые поля карточки участника. */
    fun rows(): List<CardRow> = buildList {
        // The order of the add calls below is the display order, and an empty string is skipped
        // just like null.
        secondName?.takeIf { it.isNotEmpty() }?.let { add(CardRow(CardField.SecondName, "Второе имя", it)) }
        phone?.takeIf { it.isNotEmpty() }
            ?.let { add(CardRow(CardField.Phone, "Телефон", readablePhone(it))) }
        // The birthYearOnly flag is handed to Names.formatBirth together with the date, and a null
        // date produces no row.
        birthDate?.let { add(CardRow(CardField.BirthDate, "Дата рождения", Names.formatBirth(it, birthYearOnly))) }
        // Only codes present in GENDERS produce a row, so a null or unmapped code is silently
        // dropped and the raw code is never shown.
        GENDERS[gender]?.let { add(CardRow(CardField.Gender, "Пол", it)) }
        MARITAL[maritalStatus]?.let { add(CardRow(CardField.MaritalStatus, "Семейный статус", it)) }
        bio?.takeIf { it.isNotEmpty() }?.let { add(CardRow(CardField.Bio, "О себе", it)) }
    }

    companion object {
        private val GENDERS = mapOf("male" to "Мужской", "female" to "Женский")

        /**
         * Keys are the codes read from the maritalStatus JSON field, and any other value yields no
         * row.
         */
        private val MARITAL =
            mapOf(
                "single" to "Не в браке",
                "married" to "В браке",
                "divorced" to "В разводе",
                "widowed" to "Вдовец/вдова",
            )

        /** Телефон для показа: номер с +7 и 11 цифрами форматируем, прочие — как есть. */
        fun readablePhone(phone: String): String {
            // Digits are counted anywhere in the string, so "+7 (912) 345-67-89" has 11 and is
            // formatted, while "+7912" has 4 and is returned unchanged.
            val digits = phone.count { it in '0'..'9' }
            return if (phone.startsWith("+7") && digits == 11) PhoneFormatter.format(phone) else phone
        }

        /** Разбор карточки из JSON; отсутствующие обязательные строки становятся пустыми. */
        fun fromJson(j: JsonObject) = PublicCard(
            id = j.text("id") ?: "",
            login = j.text("login") ?: "",
            firstName = j.text("firstName") ?: "",
            lastName = j.text("lastName") ?: "",
            middleName = j.text("middleName"),
            secondName = j.text("secondName"),
            maidenName = j.text("maidenName"),
            avatarUrl = j.text("avatarUrl"),
            phone = j.text("phone"),
            bio = j.text("bio"),
            birthDate = Names.parseBirthDate(j["birthDate"]),
            birthYearOnly = (j["birthYearOnly"] as? JsonPrimitive)?.booleanOrNull == true,
            gender = j.text("gender"),
            maritalStatus = j.text("maritalStatus"),
        )

        /** Строковое значение по ключу или null, если это не строковый примитив. */
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
