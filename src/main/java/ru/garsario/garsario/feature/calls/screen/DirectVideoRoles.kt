package ru.garsario.garsario.feature.calls.screen

/**
 * Основная плитка и необязательная плитка картинки-в-картинке.
 */
data class DirectVideoRoles(val main: CallTile, val pip: CallTile?)
