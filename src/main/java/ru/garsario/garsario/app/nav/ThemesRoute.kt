/*
 * A serializable singleton route that takes no arguments.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object ThemesRoute
