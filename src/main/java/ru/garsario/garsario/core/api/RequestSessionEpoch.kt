/*
 * Carries one Long in its own type, with value-based equality.
 */
package ru.garsario.garsario.core.api

data class RequestSessionEpoch(val value: Long)
