/*
 * Focus-view sizes; the banner inset is width plus 20 when count is positive, for example 120 for
 * width 100, and 12 otherwise.
 */
package ru.garsario.garsario.feature.calls.screen

data class FocusLayout(val count: Int, val width: Float, val height: Float) {
    val bannerInset: Float get() = if (count > 0) width + 20f else 12f
}
