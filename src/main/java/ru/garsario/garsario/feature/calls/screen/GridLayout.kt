package ru.garsario.garsario.feature.calls.screen

/** Раскладка сетки: число колонок и строк, размер плитки и нужен ли скролл; между плитками 8. */
data class GridLayout(val columns: Int, val rows: Int, val tileWidth: Float, val tileHeight: Float, val scroll: Boolean) {
    /**
     * Gaps only between columns: 3 columns of 100 give 300 + 2×8 = 316.
     */
    val contentWidth: Float get() = columns * tileWidth + (columns - 1) * 8f
}
