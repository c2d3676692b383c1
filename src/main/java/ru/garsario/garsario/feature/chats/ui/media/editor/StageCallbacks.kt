package ru.garsario.garsario.feature.chats.ui.media.editor

/** Callbacks from the stage back to the screen. */
internal class StageCallbacks(
    val onEdits: ((PhotoEdits) -> PhotoEdits) -> Unit,
    val onTap: () -> Unit,
    val onSwipeUp: () -> Unit,
    val onSwipeDown: () -> Unit,
    val onEditText: (StickerOverlay) -> Unit,
    val onStickerDrag: (Boolean) -> Unit,
)
