package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.statuses.data.StatusItem

/**
 * Callbacks for status UI; displayName defaults to the author's name, onContextAnchor to a no-op.
 */
class StatusActions(
    val onViewed: (StatusItem) -> Unit,
    val onLike: (StatusItem) -> Unit,
    val onComments: (StatusItem) -> Unit,
    val onToggleMute: () -> Unit,
    val onMenu: (StatusItem) -> Unit,
    val displayName: (StatusItem) -> String = { it.author.displayName },
    val onContextAnchor: (String, IntRect) -> Unit = { _, _ -> },
)
