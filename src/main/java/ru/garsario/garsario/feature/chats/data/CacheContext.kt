package ru.garsario.garsario.feature.chats.data

/**
 * A change in any field resets the cache; a null owner disables it.
 */
data class CacheContext(val owner: String?, val epoch: Long, val visibility: Long)
