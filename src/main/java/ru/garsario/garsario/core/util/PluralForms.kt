package ru.garsario.garsario.core.util

/**
 * Три формы склонения русского слова: «урок», «урока», «уроков».
 * [of(n)][of] возвращает нужную форму по правилу [RuPlural.choose]; [count(n)][count] —
 * «n + слово» (например, «3 урока»).
 */
class PluralForms(
    val one: String,
    val few: String,
    val many: String,
) {
    /** Слово под количество [n]. */
    fun of(n: Int): String = RuPlural.choose(n, one, few, many)

    /** «n слово» формы под [n] (например, `3 урока`). */
    fun count(n: Int): String = "$n ${of(n)}"
}
