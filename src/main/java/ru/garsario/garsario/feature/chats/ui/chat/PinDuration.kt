package ru.garsario.garsario.feature.chats.ui.chat

/** Pin-duration option: a number of [hours] with its display [label]. */
data class PinDuration(val hours: Int, val label: String)
