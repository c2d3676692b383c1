/*
 * Declares one suspending check, which a lambda can implement, that returns a ProbeResult.
 */
package ru.garsario.garsario.core.net

fun interface ConnectionProbe { suspend fun check(): ProbeResult }
