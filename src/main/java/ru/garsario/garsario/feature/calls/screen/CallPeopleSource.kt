package ru.garsario.garsario.feature.calls.screen

/**
 * Read-only source for call-specific identity; every member defaults to "unknown".
 */
internal interface CallPeopleSource {
    /** Cached room roster; null when none is known. */
    suspend fun room(roomId: String): CallRoomInfo? = null

    /** Cached per-person identity; null when none is known. */
    suspend fun cached(userId: String): CallPerson? = null

    /** Looks a person up explicitly; null when none is found. */
    suspend fun fetch(userId: String): CallPerson? = null

    /** The current account's user id, if known. */
    fun myUserId(): String? = null

    /** The current account's avatar URL, if known. */
    fun myAvatarUrl(): String? = null

    /**
     * Keeps every default, so all lookups return null. Usable wherever no identity data is wired
     * in.
     */
    object None : CallPeopleSource
}
