package ru.garsario.garsario.feature.tree.formal.ui

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/**
 * Черновик полей листа добавления/редактирования. Чистая value-модель: валидация и сборка
 * payload`а не зависят от Compose.
 */
data class PersonForm(
    val lastName: String = "",
    val maidenName: String = "",
    val firstName: String = "",
    val middleName: String = "",
    // unspecified/male/female (дефолт unspecified).
    val gender: String = "unspecified",
    val birth: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    val bio: String = "",
) {
    /** Пол формы — женский; от него зависит, уходит ли девичья фамилия в [toPayload]. */
    val isFemale: Boolean get() = gender == "female"

    enum class Field { LastName, FirstName }

    /**
     * Видимые ошибки формы — карта «поле → текст». Пусто = форма валидна.
     * Фамилия и имя обязательны: «Обязательно».
     */
    fun errors(): Map<Field, String> {
        val errs = mutableMapOf<Field, String>()
        // DartCompat.trim makes whitespace-only names count as empty. toPayload applies the same
        // trim, so a form that passes never sends a blank name.
        if (DartCompat.trim(lastName).isEmpty()) errs[Field.LastName] = REQUIRED
        if (DartCompat.trim(firstName).isEmpty()) errs[Field.FirstName] = REQUIRED
        return errs
    }

    /** Выбор точной даты в пикере: флаг «только год» сбрасывается. */
    fun withExactBirth(date: LocalDate) = copy(birth = date, birthYearOnly = false)

    /** Явно выбранный год: дата строится через [Names.yearOnlyBirthDate], флаг «только год» ставится. */
    fun withBirthYear(year: Int) = copy(birth = Names.yearOnlyBirthDate(year), birthYearOnly = true)

    /**
     * Сборка `person`-payload из полей черновика. Девичья фамилия уходит только для женского пола
     * (иначе пустая строка), `birthDate` — только если дата задана, `personId` — только если передан.
     */
    fun toPayload(personId: String?): JsonObject = buildJsonObject {
        put("firstName", DartCompat.trim(firstName))
        put("lastName", DartCompat.trim(lastName))
        put("middleName", DartCompat.trim(middleName))
        // A maiden name left over after switching away from female is sent as an empty string, not
        // dropped, so the key is always present.
        put("maidenName", if (isFemale) DartCompat.trim(maidenName) else "")
        put("gender", gender)
        put("bio", DartCompat.trim(bio))
        // With no date the birthDate key is omitted entirely, but birthYearOnly is still sent
        // either way.
        birth?.let { put("birthDate", Names.birthDateToServer(it)) }
        put("birthYearOnly", birthYearOnly)
        // A null id leaves the key out instead of sending JSON null.
        if (personId != null) put("personId", personId)
    }

    companion object {
        const val REQUIRED = "Обязательно"

        /** Тип листа: редактирование существующего человека или добавление нового. */
        fun kindFor(person: TreePerson?): String = if (person != null) "edit_person" else "add_person"

        /** Черновик из существующего человека; для `null` — пустая форма. */
        fun from(person: TreePerson?): PersonForm =
            if (person == null) {
                PersonForm()
            } else {
                // Null optional fields become empty strings, so the draft holds no null text.
                PersonForm(
                    lastName = person.lastName,
                    maidenName = person.maidenName ?: "",
                    firstName = person.firstName,
                    middleName = person.middleName ?: "",
                    gender = person.gender,
                    birth = person.birthDate,
                    birthYearOnly = person.birthYearOnly,
                    bio = person.bio ?: "",
                )
            }
    }
}
