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
