/*
 * Defines one enum of four outcome values: SHOWN, UNAVAILABLE, STALE and INVALID.
 */
package ru.garsario.garsario.core.push

enum class PriorityRevealResult { SHOWN, UNAVAILABLE, STALE, INVALID }
