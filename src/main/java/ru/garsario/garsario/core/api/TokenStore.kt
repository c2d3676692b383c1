/*
 * Keeps the session's token pair, the user profile and a had-session flag, encrypting secrets with
 * Windows DPAPI before storing them Base64-encoded. Reads go through volatile in-memory caches
 * that fall back to disk on a miss. Writes update the cache first, so a failed commit leaves the
 * login in memory only. save and clear bump sessionEpoch while saveRefreshed keeps it, so
 * snapshots taken before a login or logout never match again. The synchronized methods lock on the
 * instance, the same lock the TokenStorage defaults and callers take with synchronized(tokens).
 */
package ru.garsario.garsario.core.api

import com.sun.jna.platform.win32.Crypt32Util
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Хранилище сессии: токены и профиль шифруются DPAPI и лежат в prefs «session»,
 * флаг «был ли вход» — в prefs «app». Токены кэшируются в памяти.
 */
@Singleton
class TokenStore @Inject constructor() : TokenStorage {
    private val secure: KeyValuePrefs = AppDirs.prefs("session")
    private val open: KeyValuePrefs = AppDirs.prefs("app")

    @Volatile
    private var accessCache: String? = null

    @Volatile
    private var refreshCache: String? = null

    override val hadSession: Boolean
        get() = open.getBoolean(KEY_HAD_SESSION, false)

    // Эпоха сессии в памяти; растёт при save и clear.
    @Volatile
    override var sessionEpoch: Long = 0L
        private set

    override fun accessToken(): String? = accessCache ?: read(ACCESS_TOKEN)
        .also { accessCache = it }

    override fun refreshToken(): String? = refreshCache ?: read(REFRESH_TOKEN)
        .also { refreshCache = it }

    /** Есть ли сохранённый токен доступа. */
    fun hasToken(): Boolean = accessToken() != null

    /**
     * Bumping the epoch here means a refresh captured before this login fails its snapshot check
     * and cannot overwrite the new pair.
     */
    @Synchronized
    override fun save(access: String, refresh: String) {
        // Новая сессия: двигаем эпоху.
        sessionEpoch++
        persistPair(access, refresh)
    }

    /** Сохраняет пару без смены эпохи, только если текущий снимок всё ещё [expected]. */
    @Synchronized
    override fun saveRefreshed(expected: TokenSnapshot, access: String, refresh: String): Boolean {
        // Comparing whole snapshots (access, refresh and epoch) rejects a refresh that raced with
        // a logout, a login or another refresh.
        if (snapshot() != expected) return false
        persistPair(access, refresh)
        return true
    }

    private fun persistPair(access: String, refresh: String) {
        accessCache = access
        refreshCache = refresh
        val onDisk = secure.edit()
            .putString(ACCESS_TOKEN, protect(access))
            .putString(REFRESH_TOKEN, protect(refresh))
            .commit()
        if (!onDisk) {
            Log.w(TAG, "пара токенов не легла на диск — вход останется только в памяти")
        }
        // This flag is set even when the secure commit above failed.
        open.edit().putBoolean(KEY_HAD_SESSION, true).commit()
    }

    override fun cachedUserJson(): String? = read(USER_PROFILE)

    override fun saveUserJson(json: String) {
        secure.edit().putString(USER_PROFILE, protect(json)).commit()
    }

    @Synchronized
    override fun clear() {
        // Выход: двигаем эпоху и стираем защищённое хранилище.
        sessionEpoch++
        accessCache = null
        refreshCache = null
        // This also removes the cached user profile, because it lives in the same prefs as the
        // tokens.
        secure.edit().clear().commit()
        open.edit().putBoolean(KEY_HAD_SESSION, false).commit()
    }

    private fun read(name: String): String? {
        val stored = secure.getString(name, null) ?: return null
        // Запись, которую не удалось расшифровать, считаем отсутствующей.
        return try {
            unprotect(stored)
        } catch (e: Exception) {
            Log.w(TAG, "запись не расшифровалась: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * DPAPI ties the ciphertext to the current Windows user, and Base64 makes it storable as a
     * prefs string.
     */
    private fun protect(value: String): String =
        Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(value.toByteArray(Charsets.UTF_8)))

    /**
     * This throws on bad Base64 or undecryptable data, and read turns that into null.
     */
    private fun unprotect(stored: String): String =
        String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(stored)), Charsets.UTF_8)

    private companion object {
        const val TAG = "XionTokens"
        const val KEY_HAD_SESSION = "had_session"
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val USER_PROFILE = "user_profile"
    }
}
