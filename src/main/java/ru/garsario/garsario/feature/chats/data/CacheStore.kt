package ru.garsario.garsario.feature.chats.data

// Raw storage for a serialized cache snapshot; null clears it.
interface CacheStore {
    /**
     * Returns null when nothing is stored or the value was cleared.
     */
    fun read(): String?
    fun write(value: String?)
}
