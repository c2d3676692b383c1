/*
 * Holds the edited profile fields and turns them into a JSON request body with toBody. toBody
 * passes the name and bio fields through DartCompat.trim and sends gender and maritalStatus
 * unchanged. The companion helpers reduce raw values to keys of the option maps below.
 * editProfileBirthLabel picks the text for the birth date field.
 */
package ru.garsario.garsario.feature.profile.data

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

data class ProfileEdit(
    val lastName: String,
    val firstName: String,
    val secondName: String,
    val middleName: String,
    val gender: String,
    val maritalStatus: String,
    val birth: LocalDate?,
    val birthPicked: Boolean,
    val bio: String,
) {
    /**
     * A field counts as missing when DartCompat.trim returns an empty string for it.
     */
    val lastNameMissing: Boolean get() = DartCompat.trim(lastName).isEmpty()
    val firstNameMissing: Boolean get() = DartCompat.trim(firstName).isEmpty()

    fun toBody(): JsonObject = buildJsonObject {
        put("firstName", DartCompat.trim(firstName))
        put("lastName", DartCompat.trim(lastName))
        put("middleName", DartCompat.trim(middleName))
        put("secondName", DartCompat.trim(secondName))
        put("bio", DartCompat.trim(bio))
        put("gender", gender)
        put("maritalStatus", maritalStatus)
        // With a null birth, neither birthDate nor birthYearOnly is sent. With birthPicked false,
        // only birthDate is sent.
        birth?.let {
            put("birthDate", Names.birthDateToServer(it))
            if (birthPicked) put("birthYearOnly", false)
        }
    }

    companion object {
        /**
         * Matches against the map keys, not the labels, so "Мужской", "other" or null all become
         * "unspecified".
         */
        fun normalizeGender(v: String?): String =
            if (v != null && v in GENDER_OPTIONS) v else "unspecified"

        fun normalizeMarital(v: String?): String =
            if (v != null && v in MARITAL_OPTIONS) v else "unspecified"
    }
}

val GENDER_OPTIONS = linkedMapOf(
    "male" to "Мужской",
    "female" to "Женский",
    "unspecified" to "Не указан",
)

val MARITAL_OPTIONS = linkedMapOf(
    "unspecified" to "Не указан",
    "single" to "Не в браке",
    "married" to "В браке",
    "divorced" to "В разводе",
    "widowed" to "Вдовец/вдова",
)

/**
 * A null date shows a dash whatever yearOnly is.
 */
fun editProfileBirthLabel(date: LocalDate?, yearOnly: Boolean): String = when {
    date == null -> "—"
    yearOnly -> Names.birthFieldLabel(date, true)
    else -> Names.editProfileBirthLabel(date)
}
