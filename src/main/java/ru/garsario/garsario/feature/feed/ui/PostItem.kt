/*
 * Pairs a feed post with flags for ownership and delete permission.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.feed.data.Post

data class PostItem(val post: Post, val mine: Boolean, val canDelete: Boolean)
