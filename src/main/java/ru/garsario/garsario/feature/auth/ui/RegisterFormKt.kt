@file:JvmName("RegisterFormKt")

package ru.garsario.garsario.feature.auth.ui

import java.time.LocalDate
import java.util.Locale

/**
 * 86,400,000 ms; picker millis are always whole UTC days.
 */
internal const val MILLIS_PER_DAY: Long = 24L * 60 * 60 * 1000

/**
 * Earliest selectable birth year, checked in isBirthDateSelectable.
 */
internal const val BIRTH_FIRST_YEAR: Int = 1900

/**
 * [RegisterFields] → отправляемый [RegisterForm]: телефон в E.164, пустые строки необязательных
 * полей — в `null`, [Gender] — в свой серверный литерал, дата рождения — в ISO-инстант
 * (`…T12:00:00.000Z`, время фиксировано), [RegisterFields.maidenName]
 * имеет смысл только для [Gender.Female] (для остальных отправляется `null` независимо от
 * введённого значения).
 */
@Suppress("CyclomaticComplexMethod")
internal fun RegisterFields.toForm(
    toE164: (String) -> String,
    acceptTerms: Boolean = false,
): RegisterForm {
    // Trimmed before the emptiness checks, so whitespace-only optional input is sent as null.
    val second = secondName.trim()
    val maiden = maidenName.trim()
    val desiredLogin = login.trim()
    return RegisterForm(
        phone = toE164(phone),
        firstName = firstName.trim(),
        lastName = lastName.trim(),
        secondName = second.ifEmpty { null },
        maidenName = if (gender == Gender.Female && maiden.isNotEmpty()) maiden else null,
        gender = gender.apiValue,
        birthDate = birth?.let(::birthDateIso),
        birthYearOnly = if (birth != null) birthYearOnly else null,
        login = desiredLogin.ifEmpty { null },
        password = password,
        acceptTerms = acceptTerms,
    )
}

/** ISO-строка даты с фиксированным временем: `yyyy-MM-ddT12:00:00.000Z`. */
internal fun birthDateIso(date: LocalDate): String =
    "%04d-%02d-%02dT12:00:00.000Z".format(Locale.ROOT, date.year, date.monthValue, date.dayOfMonth)

/** Дата рождения, когда известен только год: берём 1 июля этого года. */
internal fun yearOnlyBirth(year: Int): LocalDate = LocalDate.of(year, 7, 1)

/** Человекочитаемая дата рождения. */
internal fun birthLabel(
    birth: LocalDate?,
    yearOnly: Boolean,
): String =
    when {
        // This check must stay first; the later branches dereference birth.
        birth == null -> "Не указана"
        yearOnly -> "${birth.year} (только год)"
        else -> "%02d.%02d.%d".format(Locale.ROOT, birth.dayOfMonth, birth.monthValue, birth.year)
    }

/**
 * Initial date of the birth-date picker: the chosen birth date, otherwise January 1 of the
 * year 25 years before [today].
 */
internal fun initialBirthPickerDate(
    birth: LocalDate?,
    today: LocalDate,
): LocalDate = birth ?: LocalDate.of(today.year - 25, 1, 1)

/**
 * Initial year of the birth-year-only picker: the chosen birth year, otherwise the year
 * 25 years before [today], as in [initialBirthPickerDate].
 */
internal fun initialBirthPickerYear(
    birth: LocalDate?,
    today: LocalDate,
): Int = birth?.year ?: (today.year - 25)

/** [LocalDate] → миллисекунды от эпохи (UTC, начало дня) для date picker. */
internal fun LocalDate.toPickerMillis(): Long = toEpochDay() * MILLIS_PER_DAY

/** Обратное [toPickerMillis], с округлением вниз до начала дня. */
internal fun pickerMillisToDate(utcMillis: Long): LocalDate {
    // Kotlin division truncates toward zero; the next line turns it into floor division for
    // pre-1970 dates.
    val days = utcMillis / MILLIS_PER_DAY
    // Steps back a day only when utcMillis is negative and not a whole day. Example: -1 → days 0 →
    // epochDay -1 (1969-12-31), not 1970-01-01.
    val epochDay = if ((utcMillis xor MILLIS_PER_DAY) < 0 && days * MILLIS_PER_DAY != utcMillis) days - 1 else days
    return LocalDate.ofEpochDay(epochDay)
}

/** Можно ли выбрать дату рождения: не позже [today] и не раньше [BIRTH_FIRST_YEAR] года. */
internal fun isBirthDateSelectable(
    utcMillis: Long,
    today: LocalDate,
): Boolean {
    // Floored to a UTC day, so any millis within today still count as today.
    val date = pickerMillisToDate(utcMillis)
    return date.year >= BIRTH_FIRST_YEAR && !date.isAfter(today)
}
