/*
 * Holds one connection's hardware flag, a nullable cost, and a mobile flag that defaults to false.
 */
package ru.garsario.garsario.core.net

data class MediaConnectionCost(
    val hardware: Boolean,
    val cost: Int?,
    val mobile: Boolean = false,
)
