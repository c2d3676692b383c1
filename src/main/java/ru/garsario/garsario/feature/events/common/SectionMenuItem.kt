package ru.garsario.garsario.feature.events.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Пункт меню: подпись, иконка, признак деструктивного действия и обработчик нажатия.
 */
internal class SectionMenuItem(
    val label: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
