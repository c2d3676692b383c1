/*
 * Describes one call background by id, title and category, with a nullable asset path.
 */
package ru.garsario.garsario.core.calls.effects

data class CallBackground(
    val id: String,
    val title: String,
    val category: String,
    val assetPath: String?
)
