/*
 * Serializable route whose chat id and chat title are both optional and default to null.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class MessageSearchRoute(val chatId: String? = null, val chatTitle: String? = null)
