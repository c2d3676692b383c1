package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.statuses.data.StatusItem

/**
 * Callbacks for status UI; displayName defaults to the author's name, onActionsPositioned to a no-op.
 */
class StatusActions(
    val onOpen: (StatusItem) -> Unit,
    val onToggleLike: (StatusItem) -> Unit,
    val onComments: (StatusItem) -> Unit,
    val onToggleMute: () -> Unit,
    val onActionsClick: (StatusItem) -> Unit,
    val displayName: (StatusItem) -> String = { it.author.displayName },
    val onActionsPositioned: (String, IntRect?) -> Unit = { _, _ -> },
)
