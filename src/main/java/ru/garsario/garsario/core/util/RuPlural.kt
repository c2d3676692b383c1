/*
 * Chooses a Russian noun form from the last two digits of a count, and keeps ready form triples
 * for the app's counters.
 */
package ru.garsario.garsario.core.util

/** Русские формы числа: правило выбора формы и готовые слова под счётчики. */
object RuPlural {
    /** Форма под [n]: 1, 21 → [one]; 2–4, 22 → [few]; 0, 5–20, 111 → [many]. */
    fun choose(n: Int, one: String, few: String, many: String): String {
        // mod keeps both remainders non-negative. For example, n = -1 gives m100 = 99 and m10 = 9,
        // which chooses many.
        val m100 = n.mod(100)
        val m10 = n.mod(10)
        return when {
            // This check has to come first. For 12, m10 is 2, which would otherwise choose few
            // instead of many.
            m100 in 11..14 -> many
            m10 == 1 -> one
            m10 in 2..4 -> few
            else -> many
        }
    }

    val messages = PluralForms("сообщение", "сообщения", "сообщений")
    val seconds = PluralForms("секунда", "секунды", "секунд")
    val votes = PluralForms("голос", "голоса", "голосов")
    val members = PluralForms("участник", "участника", "участников")
    val statusHoursLeft = PluralForms("час", "часа", "часов")
    val statusMinutesLeft = PluralForms("минуту", "минуты", "минут")
    val photoSecondsHint = PluralForms("секунду", "секунды", "секунд")

    /** Подпись варианта видимости в дереве: «2 колена»; 99 — все колена. */
    fun kolenLabel(k: Int): String = if (k >= 99) "Все" else "$k ${choose(k, "колено", "колена", "колен")}"
}
