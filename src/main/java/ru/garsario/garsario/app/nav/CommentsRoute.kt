/*
 * Serializable route to one post's comments; only postId is required, and the defaults allow
 * commenting and highlight nothing.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class CommentsRoute(
    val postId: String,
    val canComment: Boolean = true,
    val highlightCommentId: String? = null,
    val highlightPost: Boolean = false,
)
