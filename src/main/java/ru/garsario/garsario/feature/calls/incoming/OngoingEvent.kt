/*
 * Describes an ongoing call in a chat, including whether it arrives as a waiting call.
 */
package ru.garsario.garsario.feature.calls.incoming

data class OngoingEvent(
    val chatId: String,
    val by: String?,
    val callerName: String,
    val video: Boolean,
    val callId: String,
    val waiting: Boolean,
    val callerAvatarUrl: String? = null,
)
