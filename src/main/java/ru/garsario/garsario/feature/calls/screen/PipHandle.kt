package ru.garsario.garsario.feature.calls.screen

/** Угол окна, за который его тянут при изменении размера. */
internal enum class PipHandle { BottomLeft, TopRight }
