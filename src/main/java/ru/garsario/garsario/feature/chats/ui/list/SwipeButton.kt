package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One swipe tile; on a full swipe only the first button of that side can fire.
 */
data class SwipeButton(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    /** true — срабатывает только по нажатию на плитку, не при full-swipe. */
    val explicitOnly: Boolean = false,
    val onClick: () -> Unit,
)
