/*
 * Packs 0–255 channels into ARGB ints; rgb forces alpha 255, e.g. rgb(255,0,0) = 0xFFFF0000.
 */
package ru.garsario.garsario.core.calls.effects.processing

internal object OverlayColor {
    const val TRANSPARENT: Int = 0x00000000
    fun rgb(r: Int, g: Int, b: Int): Int = argb(255, r, g, b)
    fun argb(a: Int, r: Int, g: Int, b: Int): Int =
        (a shl 24) or (r shl 16) or (g shl 8) or b
}
