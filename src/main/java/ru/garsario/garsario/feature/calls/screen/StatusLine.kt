package ru.garsario.garsario.feature.calls.screen

/** Строка статуса: текст и признак ошибки. */
data class StatusLine(val text: String, val error: Boolean)
