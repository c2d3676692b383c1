/*
 * Serializable route with no arguments, held as a single data object instance.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object ProfileRoute
