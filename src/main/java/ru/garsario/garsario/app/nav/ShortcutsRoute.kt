/*
 * Serializable singleton route with no arguments; equality and toString come from data object.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object ShortcutsRoute
