package ru.garsario.garsario.feature.calls.screen.link

import java.text.BreakIterator

import ru.garsario.garsario.core.util.DartCompat

/** Тяжесть оценки: чем больше число, тем хуже звено. */
fun LinkGrade.severity(): Int = when (this) {
    // Ranking differs from the enum's declared order: Unknown is worse than Ringing but better
    // than Weak.
    LinkGrade.Good -> 0
    LinkGrade.Ringing -> 1
    LinkGrade.Unknown -> 2
    LinkGrade.Weak -> 3
    LinkGrade.Broken -> 4
}

/**
 * On equal severity the first argument wins.
 */
fun worst(a: LinkGrade, b: LinkGrade): LinkGrade =
    if (a.severity() >= b.severity()) a else b

/**
 * Инициалы для круга: первые буквы первых двух слов (слова без видимой
 * буквы пропускаются). По графемам, не по codeUnit — корректно для эмодзи и
 * букв вне BMP.
 */
fun initialsOf(name: String?): String {
    val words = splitWords(DartCompat.trim(name.orEmpty()))
    val letters = ArrayList<String>()
    for (w in words) {
        val ch = firstGrapheme(w)
        // A word whose first grapheme is blank is skipped; at most two letters are kept.
        if (DartCompat.trim(ch).isNotEmpty()) letters.add(ch.uppercase())
        if (letters.size == 2) break
    }
    // Null, blank or letterless names give "?".
    return if (letters.isEmpty()) "?" else letters.joinToString("")
}

/** Делит строку на слова по пробельным символам в понимании Dart. */
private fun splitWords(s: String): List<String> {
    val out = ArrayList<String>()
    val cur = StringBuilder()
    for (c in s) {
        if (DartCompat.isWhitespace(c)) {
            if (cur.isNotEmpty()) out.add(cur.toString())
            cur.setLength(0)
        } else {
            cur.append(c)
        }
    }
    if (cur.isNotEmpty()) out.add(cur.toString())
    return out
}

/** Первый графемный кластер: суррогатная пара или буква с диакритикой — одна буква. */
fun firstGrapheme(s: String): String {
    if (s.isEmpty()) return ""
    val breaks = BreakIterator.getCharacterInstance()
    breaks.setText(s)
    val end = breaks.next()
    // With no boundary found, fall back to the first char.
    return if (end == BreakIterator.DONE || end <= 0) s.substring(0, 1) else s.substring(0, end)
}
