/*
 * Keeps the token pair in fields. save and clear bump the epoch under the object's lock.
 * saveRefreshed writes only if the current snapshot still equals the one the refresh began with,
 * so a save or clear made meanwhile makes a late refresh return false. Cached user JSON sits
 * beside the tokens and is not touched by clear.
 */
package ru.garsario.garsario.core.api

/**
 * TokenStore's session rules (save and clear move the epoch, a refresh keeps it) held in memory,
 * because TokenStore's DPAPI (crypt32) does not exist on Linux.
 */
class MemoryTokens(private var access: String? = null, private var refresh: String? = null) : TokenStorage {
    override var sessionEpoch = 0L
        private set
    /**
     * Reflects only whether an access token is held now.
     */
    override val hadSession get() = access != null

    override fun accessToken() = access
    override fun refreshToken() = refresh

    @Synchronized
    override fun save(access: String, refresh: String) {
        // The epoch moves before the tokens change, so snapshots taken before this save no longer
        // match.
        sessionEpoch++
        this.access = access
        this.refresh = refresh
    }

    @Synchronized
    override fun saveRefreshed(expected: TokenSnapshot, access: String, refresh: String): Boolean {
        // Compare-and-set: the epoch and both tokens must be unchanged since the refresh started.
        if (snapshot() != expected) return false
        this.access = access
        this.refresh = refresh
        return true
    }

    private var userJson: String? = null
    override fun cachedUserJson(): String? = userJson
    override fun saveUserJson(json: String) { userJson = json }

    @Synchronized
    override fun clear() {
        sessionEpoch++
        access = null
        refresh = null
    }
}
