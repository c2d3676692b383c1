/*
 * Immutable pair of a user id and an SfuSource, compared field by field.
 */
package ru.garsario.garsario.core.calls.sfu

data class SfuSubscription(val userId: String, val source: SfuSource)
