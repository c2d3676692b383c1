/*
 * Holds a liked flag with its like count, mirroring StatusItem's likedByMe and likes.
 */
package ru.garsario.garsario.feature.statuses.data

data class StatusLike(val liked: Boolean, val likes: Int)
