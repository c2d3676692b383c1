/*
 * Declares a fixed set of seven result values, carrying no data or behavior.
 */
package ru.garsario.garsario.core.update

/**
 * Declaration order sets each constant's ordinal, so reordering changes ordinal-based comparisons.
 */
enum class InstallationResult { DISABLED, STALE, ACCEPTED, AUTH_WAIT, SUSPEND, INVALIDATE, RETRY }
