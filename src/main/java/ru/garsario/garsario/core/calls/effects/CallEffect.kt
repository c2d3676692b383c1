/*
 * Describes one call effect by id, title and category, tagged with its CallEffectKind.
 */
package ru.garsario.garsario.core.calls.effects

data class CallEffect(
    val id: String,
    val title: String,
    val category: String,
    val kind: CallEffectKind
)
