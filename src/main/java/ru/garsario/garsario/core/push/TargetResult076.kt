package ru.garsario.garsario.core.push

/**
 * Ordinals follow declaration order, so reordering changes ordinal() and compareTo.
 */
enum class TargetResult076 { INVALID, UNAUTHENTICATED, IN_FLIGHT, STALE, UNAVAILABLE, FAILED, STORED }
