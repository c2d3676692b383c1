/*
 * Serializable route whose only argument is a required, non-null poll id string.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class PollDetailsRoute(val pollId: String)
