/*
 * One timed operation's kind, duration in milliseconds and outcome label.
 */
package ru.garsario.garsario.core.runtime

data class DiagnosticSample(
    val kind: String,
    val durationMs: Long,
    val outcome: String,
)
