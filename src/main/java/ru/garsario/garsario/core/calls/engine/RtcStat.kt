package ru.garsario.garsario.core.calls.engine

/** Одна запись статистики. */
data class RtcStat(val type: String, val id: String, val values: Map<String, Any>)
