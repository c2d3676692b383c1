package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/**
 * Путь к чату.
 */
@Serializable
data class ChatRoute(
    val chatId: String,
    val title: String = "",
    val peerId: String? = null,
    val type: String = "group",
    val systemKey: String? = null,
    val avatarUrl: String? = null,
    val familyId: String? = null,
    val highlightMessageId: String? = null,
    /** время выделенного сообщения. */
    val highlightAtMs: Long? = null,
    val notificationMessageId: String? = null,
    val isSelf: Boolean = false,
)
