/*
 * A serializable singleton route with no arguments; as a data object, its toString gives its plain
 * name.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object VotingRoute
