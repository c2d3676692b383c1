package ru.garsario.garsario.feature.contacts.data

/**
 * Ключ номера для сопоставления: только цифры, российские номера приводятся
 * к виду `7…` (`8…` → `7…`). Номер неподходящей длины — `null`.
 */
fun phoneKey(raw: String): String? {
    val digits = raw.filter(Char::isDigit)
    return when {
        // 10 цифр без «+» — российский номер без кода страны.
        digits.length == 10 && !raw.trim().startsWith('+') -> "7$digits"
        // Ten digits written after a "+" are kept as they are, with no country code added.
        digits.length == 10 -> digits
        // Russian trunk prefix: "89161234567" becomes "79161234567".
        digits.length == 11 && digits.startsWith('8') -> "7${digits.drop(1)}"
        // Other 11 to 15 digit numbers are used as they are.
        digits.length in 11..15 -> digits
        else -> null
    }
}
