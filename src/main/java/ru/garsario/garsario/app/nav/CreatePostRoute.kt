package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/**
 * Экран создания публикации.
 *
 * [familyId] — необязательный идентификатор семьи.
 */
@Serializable
data class CreatePostRoute(
    val familyId: String? = null,
)
