package ru.garsario.garsario.core.net

/**
 * A failed request yields Unreachable, not an exception, in the HTTP implementation.
 */
fun interface ConnectionProbe111 { suspend fun check(): ProbeResult111 }
