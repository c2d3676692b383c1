/*
 * Serializable singleton holding no state, so its serialized form carries nothing extra.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object EventsSettingsRoute
