/*
 * Serializable value carrying one String eventId, encoded along with the object.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class EventDetailsRoute(val eventId: String)
