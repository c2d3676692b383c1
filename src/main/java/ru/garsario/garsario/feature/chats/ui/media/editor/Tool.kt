package ru.garsario.garsario.feature.chats.ui.media.editor

/** Активный инструмент холста. */
enum class Tool { None, Draw, Text, Emoji, Crop }
