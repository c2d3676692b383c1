package ru.garsario.garsario.feature.auth.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Маска российского номера телефона: введённые цифры пересобираются через [formatRuPhone],
 * курсор ставится в конец строки.
 */
internal object RuPhoneMask : PhoneMask {
    /**
     * No visual transformation: the mask is applied to the stored text itself.
     */
    override val visualTransformation: VisualTransformation = VisualTransformation.None

    override fun onValueChange(
        old: TextFieldValue,
        new: TextFieldValue,
    ): TextFieldValue {
        // A cursor or selection move alone passes through, so the caret is not forced to the end.
        if (new.text == old.text) return new

        var digits = new.text.asciiDigits()

        // Строка укоротилась, а цифры не изменились — удалён только разделитель;
        // тогда стираем цифру слева от курсора.
        if (new.text.length < old.text.length && digits == old.text.asciiDigits()) {
            // Counts the digits before the cursor to turn a text position into a digit index.
            val cursorDigitIdx = new.text.take(new.selection.start).asciiDigits().length
            if (cursorDigitIdx > 0) digits = digits.removeRange(cursorDigitIdx - 1, cursorDigitIdx)
        }

        val formatted = formatRuPhone(digits)
        // The caret always goes to the end, because formatting can shift digits between groups.
        return TextFieldValue(formatted, TextRange(formatted.length))
    }
}

/** Только ASCII-цифры строки. */
internal fun String.asciiDigits(): String = filter { it in '0'..'9' }

/**
 * Цифры номера → `+7 (XXX) XXX-XX-XX` по мере ввода (не больше 11 цифр). Ведущая «8» остаётся
 * «8», номер без кода страны получает «7».
 */
internal fun formatRuPhone(digits: String): String {
    if (digits.isEmpty()) return ""
    val all = (if (digits[0] == '7' || digits[0] == '8') digits else "7$digits").take(11)
    val rest = all.drop(1)
    return buildString {
        append(if (all[0] == '8') "8" else "+7")
        if (rest.isNotEmpty()) append(" (").append(rest.take(3))
        if (rest.length > 3) append(") ").append(rest.substring(3, minOf(rest.length, 6)))
        if (rest.length > 6) append('-').append(rest.substring(6, minOf(rest.length, 8)))
        if (rest.length > 8) append('-').append(rest.substring(8))
    }
}
