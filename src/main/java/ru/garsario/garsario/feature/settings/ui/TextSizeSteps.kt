package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.core.storage.LocalSettings

/** Шаги ползунка «Размер текста»: индекс ↔ масштаб из [LocalSettings.TEXT_SCALES]. */
object TextSizeSteps {
    val scales: List<Double> = LocalSettings.TEXT_SCALES

    /** Масштаб шага; индекс вне шкалы прижимается к краю. */
    fun scaleAt(index: Int): Double = scales[index.coerceIn(0, scales.lastIndex)]

    /** Шаг, ближайший к масштабу. */
    fun indexOf(scale: Double): Int = scales.indices.minBy { kotlin.math.abs(scales[it] - scale) }
}
