package ru.garsario.garsario.feature.calls.screen

/**
 * Что известно про собеседника комнаты: аватар и идентификатор пира.
 */
data class CallRoomInfo(
    val avatarUrl: String? = null,
    val peerId: String? = null,
)
