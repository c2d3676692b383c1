package ru.garsario.garsario.feature.chats.ui.list

/** Действие свайпа строки канала. */
enum class ChannelAction { Pin, Unpin, Mute, Unmute, Leave }
