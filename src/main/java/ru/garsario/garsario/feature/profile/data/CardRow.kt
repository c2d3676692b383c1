package ru.garsario.garsario.feature.profile.data

/**
 * One row on the profile card.
 *
 * [field] identifies which field this row represents.
 *
 * [label] is the display name; [value] is the current content.
 */
data class CardRow(
    val field: CardField,
    val label: String,
    val value: String,
)
