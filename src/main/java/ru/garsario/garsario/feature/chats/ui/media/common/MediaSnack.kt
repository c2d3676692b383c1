package ru.garsario.garsario.feature.chats.ui.media.common

/** A snackbar-style message with an optional action. */
internal data class MediaSnack(
    val id: Long,
    val text: String,
    val actionLabel: String?,
    val onAction: (() -> Unit)?,
)
