/*
 * Holds an added count plus more-remaining and failure flags; failure defaults false.
 */
package ru.garsario.garsario.feature.chats.data

data class OlderResult(
    val added: Int,
    val hasMore: Boolean,
    val failed: Boolean = false,
)
