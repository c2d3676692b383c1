package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** The display model for one call-history row. */
internal data class CallRecordLook(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    /** Whether the row is rendered as an alert. */
    val alert: Boolean,
)
