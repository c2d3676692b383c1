package ru.garsario.garsario.feature.chats.data

/**
 * Defaults allow 2 * 1024 * 1024 = 2,097,152 bytes in total and 131,072 per entry.
 */
data class CachePolicy(val maxEntries: Int = 128, val maxBytes: Int = 2 * 1024 * 1024,
 val maxEntryBytes: Int = 128 * 1024) { init { require(maxEntries > 0 && maxBytes > 0 && maxEntryBytes > 0) } }
