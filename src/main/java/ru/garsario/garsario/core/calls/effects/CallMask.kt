/*
 * Describes one selectable mask; category defaults to Образы when omitted.
 */
package ru.garsario.garsario.core.calls.effects

data class CallMask(val id: String, val title: String, val category: String = "Образы")
