package ru.garsario.garsario.core.util

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Телефон РФ в формате `+7 (___) ___-__-__`, заполняемом по мере ввода цифр.
 * Хранится «как видно пользователю» (с `+7`), а наружу отдаётся через [toE164].
 */
object PhoneFormatter {

    /** Подсказка-плейсхолдер (также служит маской ввода). */
    const val HINT = "+7 (___) ___-__-__"

    /** Форматирует сырую строку (любые знаки) в `+7 (XXX) XXX-XX-XX`, заполняя частично. */
    fun format(input: String): String {
        var digits = input.digitsOnly()
        // A leading 8 is the domestic trunk prefix and becomes the country code, so "89123" gives
        // "+7 (912) 3".
        if (digits.startsWith('8')) digits = "7" + digits.substring(1)
        // Any other first digit gets 7 prepended, so "912" formats as "+7 (912".
        if (!digits.startsWith('7')) digits = "7$digits"
        // Keeps the country code plus ten digits and drops the rest.
        if (digits.length > 11) digits = digits.substring(0, 11)
        val rest = digits.substring(1) // до 10 цифр после кода страны
        return buildString {
            append("+7")
            if (rest.isNotEmpty()) append(" (").append(rest, 0, minOf(rest.length, 3))
            // The bracket closes once a fourth digit follows.
            if (rest.length > 3) append(')')
            if (rest.length > 3) append(' ').append(rest, 3, minOf(rest.length, 6))
            if (rest.length > 6) append('-').append(rest, 6, minOf(rest.length, 8))
            if (rest.length > 8) append('-').append(rest, 8, minOf(rest.length, 10))
        }
    }

    /**
     * Итоговое состояние поля при редактировании: [newValue] — то, что отдал виджет после печати.
     * Текст форматируется маской, курсор ставится в конец строки, композиция сбрасывается.
     */
    fun formatEditUpdate(oldValue: TextFieldValue, newValue: TextFieldValue): TextFieldValue {
        val formatted = format(newValue.text)
        return TextFieldValue(
            text = formatted,
            selection = TextRange(formatted.length),
        )
    }

    /**
     * `onValueChange` маскированного поля. Форматирует только при изменении текста или
     * при завершении композиции IME; иначе возвращает [incoming] как есть, чтобы
     * не сбрасывать идущую композицию.
     */
    fun edit(current: TextFieldValue, incoming: TextFieldValue): TextFieldValue {
        val textChanged = current.text != incoming.text
        // A collapsed composition range counts as no composition.
        val composingNow = current.composition?.let { !it.collapsed } ?: false
        val composingAfter = incoming.composition?.let { !it.collapsed } ?: false
        // A composition that ended without a text change still needs the mask applied.
        val textCommitted = composingNow && !composingAfter
        val mustFormat = textChanged || textCommitted
        return if (mustFormat) formatEditUpdate(current, incoming) else incoming
    }

    /** Номер в виде `+7XXXXXXXXXX` (ведущая 8 заменяется на 7, при отсутствии 7 она подставляется). */
    fun toE164(formatted: String): String {
        var digits = formatted.digitsOnly()
        if (digits.startsWith('8')) digits = "7" + digits.substring(1)
        if (!digits.startsWith('7')) digits = "7$digits"
        return "+$digits"
    }

    /**
     * The 7 of "+7" is counted, so a full number has 11 digits.
     */
    fun isComplete(formatted: String): Boolean = formatted.digitsOnly().length == 11

    private fun String.digitsOnly(): String = filter { it in '0'..'9' }
}
