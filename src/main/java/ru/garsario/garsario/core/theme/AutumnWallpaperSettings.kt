package ru.garsario.garsario.core.theme

import java.lang.Math.rint
import kotlin.ranges.coerceIn

/** Пользовательский тюнинг анимации осеннего фона (плавающие листья).
 *  Все значения — проценты 0..100: для density и speed 70 = базовое поведение
 *  (ровно 4 листа/слой, множитель скорости 1), brightness 0 = без осветления. */
data class AutumnWallpaperSettings(
    val density: Int = 70,
    val speed: Int = 70,
    val brightness: Int = 0,
) {
    val speedMultiplier: Double
        get() = speed.coerceIn(0, 100) / 70.0

    /**
     * At brightness 100 the overlay alpha reaches 0.45.
     */
    val lighteningAlpha: Float
        get() = brightness.coerceIn(0, 100) / 100f * 0.45f

    /**
     * Density 70 gives 4, 100 gives rint(5.71) = 6, and 0 gives no leaves.
     */
    val leavesPerLayer: Int
        get() = rint(4.0 * density.coerceIn(0, 100) / 70.0).toInt()
}
