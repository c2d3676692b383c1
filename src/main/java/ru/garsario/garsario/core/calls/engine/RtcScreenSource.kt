package ru.garsario.garsario.core.calls.engine

/** Цель захвата экрана: экран или окно. */
data class RtcScreenSource(val id: Long, val title: String, val window: Boolean)
