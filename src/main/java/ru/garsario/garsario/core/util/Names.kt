package ru.garsario.garsario.core.util

import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Сборка имени человека и форматирование/разбор дат рождения.
 * Даты рождения читаются как [LocalDate] «как есть», без перевода
 * в инстант устройства.
 */
object Names {

    private val DD_MM_YYYY = RuDateFormat("dd.MM.yyyy")

    /**
     * full = firstName + middleName + lastName (девичья фамилия —
     * в скобках после фамилии, либо сама по себе, если фамилии нет).
     * Пустые поля выкидываются.
     */
    fun composeFullName(
        lastName: String? = null,
        firstName: String? = null,
        middleName: String? = null,
        maidenName: String? = null,
    ): String {
        // Null and blank inputs both end up as empty strings.
        val last = DartCompat.trim(lastName ?: "")
        val maiden = DartCompat.trim(maidenName ?: "")
        val lastPart = when {
            maiden.isNotEmpty() && last.isNotEmpty() -> "$last ($maiden)"
            last.isNotEmpty() -> last
            else -> maiden
        }
        // lastPart is never null but may be empty. Blank parts are dropped, so last=L, maiden=M,
        // first=F gives "F L (M)".
        return listOfNotNull(firstName, middleName, lastPart)
            .filter { DartCompat.trim(it).isNotEmpty() }
            .joinToString(" ") { DartCompat.trim(it) }
    }

    /**
     * Форматирует дату рождения как dd.MM.yyyy.
     * [yearOnly] — отдаём только четырёхзначный год.
     * null — пустая строка.
     */
    fun formatBirth(date: LocalDate?, yearOnly: Boolean = false): String {
        if (date == null) return ""
        if (yearOnly) return date.year.toString()
        return "${DartCompat.twoDigits(date.dayOfMonth)}" +
            ".${DartCompat.twoDigits(date.monthValue)}.${date.year}"
    }

    /**
     * Возвращает [LocalDate] из необработанного значения даты рождения:
     * строка разбирается через [DartCompat], берётся календарная дата.
     * null — если значение пустое или не разбирается.
     */
    fun parseBirthDate(v: Any?): LocalDate? {
        // JsonNull is caught before content, which would read as the text "null".
        if (v == null || v is JsonNull) return null
        if (v is LocalDate) return v
        val s = when (v) {
            is JsonPrimitive -> v.content
            else -> v.toString()
        }
        // This takes the parsed calendar fields, not an instant converted to the device zone, so
        // the day does not move with the device offset. If the parsed value has no fields, the
        // result is null.
        return DartCompat.tryParseDateTime(s)?.let { it.fields.toLocalDate() }
    }

    /**
     * Сериализует выбранную дату рождения для сервера: полдень UTC
     * выбранного дня (12:00Z).
     */
    fun birthDateToServer(date: LocalDate): String {
        // At noon UTC, the calendar date is unchanged for readers up to twelve hours either side
        // of UTC.
        val instant = date.atTime(12, 0).toInstant(ZoneOffset.UTC)
        return HumanDate.toServerIso(instant)
    }

    /**
     * Дата рождения для режима «только год»: 1 июля указанного года.
     */
    fun yearOnlyBirthDate(year: Int): LocalDate = LocalDate.of(year, 7, 1)

    /**
     * Подпись поля даты рождения: «Не указана» / «1990 (только год)» / dd.MM.yyyy.
     */
    fun birthFieldLabel(date: LocalDate?, yearOnly: Boolean): String {
        return when {
            date == null -> "Не указана"
            // Day and month are ignored in this mode.
            yearOnly -> "${date.year} (только год)"
            else -> formatBirth(date)
        }
    }

    /**
     * Метка даты рождения на листе сведений.
     * Режим «только год» рендерит только год; иначе — полная дата.
     */
    fun personSheetBirthLabel(date: LocalDate?, yearOnly: Boolean): String =
        if (date == null) "—" else if (yearOnly) "${date.year} (год)" else DD_MM_YYYY.format(date)

    /**
     * Строка «Дата рождения» на экране «Редактировать профиль».
     */
    fun editProfileBirthLabel(date: LocalDate?): String =
        if (date == null) "—" else DD_MM_YYYY.format(date)
}
