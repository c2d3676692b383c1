/*
 * Pairs a flat float array with the width and height of its grid.
 */
package ru.garsario.garsario.core.calls.effects.processing

data class PersonAlpha(
    val values: FloatArray,
    val width: Int,
    val height: Int,
)
