package ru.garsario.garsario.feature.safety.data

/** Правило «нужно ли актуализировать версии юр-документов». Пустая или
 *  отсутствующая текущая версия = «ничего принимать не надо»; иначе требуется,
 *  если принятая версия с ней не совпадает. */
internal object TermsRules {
    fun required(acceptedVersion: String?, currentVersion: String?): Boolean {
        val current = currentVersion?.trim().orEmpty()
        if (current.isEmpty()) return false
        // Both sides are trimmed, so accepted " 2 " with current "2" needs nothing; a null
        // accepted version always requires acceptance.
        return acceptedVersion?.trim() != current
    }
}
