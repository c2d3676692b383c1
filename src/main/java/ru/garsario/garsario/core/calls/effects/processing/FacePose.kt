/*
 * Immutable four-float value; the data class supplies equality, hashing and copy().
 */
package ru.garsario.garsario.core.calls.effects.processing

data class FacePose(
    val x: Float,
    val y: Float,
    val width: Float,
    val roll: Float,
)
