package ru.garsario.garsario.feature.games

/**
 * A null defense marks an attack card with nothing played on it.
 */
private data class DurakPair(val attack: DurakCard, val defense: DurakCard?)
