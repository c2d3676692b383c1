package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/// Иконка и цвет стадии доставки + смысл словом.
internal data class DeliveryLook(val icon: ImageVector, val color: Color, val word: String)
