package ru.garsario.garsario.feature.calls.screen.link

/** Размеры полоски в единицах холста (128×56). */
object LinkStripSize {
    const val STRIP_W = 128f
    const val MAX_DOT = 20f
    /**
     * Lower bound for dotFor; past it, dots stop shrinking.
     */
    const val MIN_DOT = 8f
    const val MAX_H = 56f
    const val GAP_RATIO = 0.3f
}
