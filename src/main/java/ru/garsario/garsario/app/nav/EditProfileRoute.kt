/*
 * Serializable data object carrying no data, so it needs no constructor arguments.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object EditProfileRoute
