/*
 * Pairs an integer bps with an integer ptime as one immutable step.
 */
package ru.garsario.garsario.core.calls.engine

data class AudioStep(
    val bps: Int,
    val ptime: Int,
)
