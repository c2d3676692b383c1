/*
 * Serializable route whose only argument is a room id string.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class InviteRoute(val roomId: String)
