package ru.garsario.garsario.feature.chats.ui.media.editor

/** Stage modes. */
enum class StageMode {
    View,

    /**
     * Scroll here always zooms the stage; only View hit-tests stickers.
     */
    Draw,

    /** Scroll input is ignored. */
    Locked,
}
