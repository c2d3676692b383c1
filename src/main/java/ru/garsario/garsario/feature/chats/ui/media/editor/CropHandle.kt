package ru.garsario.garsario.feature.chats.ui.media.editor

/** Часть рамки обрезки, за которую её тянут: углы, грани или [Move] — вся рамка. */
enum class CropHandle {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
    Left,
    Top,
    Right,
    Bottom,
    Move,
}
