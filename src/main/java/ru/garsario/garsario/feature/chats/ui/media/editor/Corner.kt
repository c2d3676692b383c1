package ru.garsario.garsario.feature.chats.ui.media.editor

/** Угол: координаты x, y и множители sx, sy по осям. */
internal data class Corner(val x: Float, val y: Float, val sx: Float, val sy: Float)
