package ru.garsario.garsario.feature.calls.log

/**
 * Направление/тип звонка в логе.
 */
enum class CallDirection { Made, Received, Missed, MissedOutgoing }
