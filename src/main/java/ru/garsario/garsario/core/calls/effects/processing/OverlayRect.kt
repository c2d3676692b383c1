/*
 * Holds four float edge values l, t, r and b as one immutable value.
 */
package ru.garsario.garsario.core.calls.effects.processing

data class OverlayRect(val l: Float, val t: Float, val r: Float, val b: Float)
