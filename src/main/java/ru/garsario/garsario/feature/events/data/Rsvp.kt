package ru.garsario.garsario.feature.events.data

/**
 * RSVP события (backend: going | maybe | declined).
 * [choiceLabel] — подпись кнопки выбора ответа (глагол),
 * [groupLabel] — заголовок группы со списком ответивших.
 */
enum class Rsvp(val key: String, val choiceLabel: String, val groupLabel: String) {
    Going("going", "Пойду", "Пойдут"),
    Maybe("maybe", "Возможно", "Возможно"),
    Declined("declined", "Не смогу", "Не смогут"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on key; a null or unknown key yields null instead of
         * throwing.
         */
        fun fromKey(key: String?): Rsvp? = entries.firstOrNull { it.key == key }
    }
}
