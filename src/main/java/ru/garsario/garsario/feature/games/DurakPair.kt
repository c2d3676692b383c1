/*
 * Pairs an attacking card with its defense, which is null when absent.
 */
package ru.garsario.garsario.feature.games

internal data class DurakPair(val attack: DurakCard, val defense: DurakCard?)
