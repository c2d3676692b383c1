/*
 * Serializable data object without properties, so every reference is the same instance.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object EventsCalendarRoute
