/*
 * Holds the list's load state as three independent booleans; a default instance starts loading,
 * not failed.
 */
package ru.garsario.garsario.feature.chats.ui.list

internal data class ListFlags(
    val loading: Boolean = true,
    val failed: Boolean = false,
    val refreshing: Boolean = false,
)
