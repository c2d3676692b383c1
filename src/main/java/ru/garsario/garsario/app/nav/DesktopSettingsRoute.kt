/*
 * Serializable singleton value; equality holds across uses because only one instance exists.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object DesktopSettingsRoute
