/*
 * Declares a fixed set of seven result constants with no attached data.
 */
package ru.garsario.garsario.core.push

/**
 * Declaration order sets each constant's ordinal and compareTo ordering.
 */
enum class TargetResult { INVALID, UNAUTHENTICATED, IN_FLIGHT, STALE, UNAVAILABLE, FAILED, STORED }
