/*
 * Pairs a badge's text with its tone as a value-equal data class.
 */
package ru.garsario.garsario.feature.families.ui

internal data class HubBadge(val text: String, val tone: BadgeTone)
