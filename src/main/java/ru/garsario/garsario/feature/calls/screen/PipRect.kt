package ru.garsario.garsario.feature.calls.screen

/** The PiP frame in pixels: top-left corner and size. */
internal data class PipRect(val x: Float, val y: Float, val width: Float, val height: Float)
