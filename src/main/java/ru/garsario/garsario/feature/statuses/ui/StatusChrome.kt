/*
 * Formats Russian duration hints.
 */
package ru.garsario.garsario.feature.statuses.ui

fun upToSeconds(n: Int): String {
    val w = when {
        // Counts ending in 1, except 11, take секунды, so 21 gives "до 21 секунды" while 11 and 15
        // take секунд.
        n % 10 == 1 && n % 100 != 11 -> "секунды"
        else -> "секунд"
    }
    return "до $n $w"
}

fun recordSheetHint(maxSec: Int): String =
    upToSeconds(maxSec).replaceFirstChar { it.uppercase() } + ", 720p"
