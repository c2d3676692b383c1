package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Stable
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

/** Маска RU-телефона. */
@Stable
interface PhoneMask {
    val visualTransformation: VisualTransformation

    fun onValueChange(old: TextFieldValue, value: TextFieldValue): TextFieldValue

    /** Номер считается полным, когда в нём ровно 11 цифр. */
    fun isComplete(text: String): Boolean {
        val digits = text.asciiDigits()
        return digits.length == 11
    }

    /** Приводит номер к E.164: `+7XXXXXXXXXX` (ведущая «8» заменяется на «7»). */
    fun toE164(text: String): String {
        // Leading 8 becomes 7: "89161234567" → "79161234567".
        val digits = text.asciiDigits().let { if (it.startsWith('8')) "7${it.substring(1)}" else it }
        // A number without country code gets 7 prefixed: "9161234567" → "79161234567".
        val e164 = if (digits.startsWith('7')) digits else "7$digits"
        return "+$e164"
    }
}
