package ru.garsario.garsario.core.api

/**
 * Источник JWT для интерсепторов и автообновления. Токены не пишутся в лог.
 *
 * Каждый снимок несёт эпоху сессии. [saveRefreshed] и [clearRejected]
 * срабатывают, только если текущий снимок равен ожидаемому; записи идут под
 * `synchronized(this)`.
 */
interface TokenStorage {
    fun accessToken(): String?
    fun refreshToken(): String?

    /** Сохраняет пару токенов. */
    fun save(access: String, refresh: String)

    /**
     * Сохраняет обновлённую пару, только если текущий снимок всё ещё [expected].
     * Возвращает, была ли пара сохранена.
     */
    fun saveRefreshed(expected: TokenSnapshot, access: String, refresh: String): Boolean =
        synchronized(this) {
            // The whole-snapshot comparison includes the epoch, so a login or logout after capture
            // makes this fail.
            if (snapshot() == expected) {
                save(access, refresh)
                true
            } else {
                false
            }
        }

    /**
     * Если текущий снимок всё ещё [expected], очищает сессию и возвращает
     * снимок после очистки; иначе null.
     */
    fun clearRejected(expected: TokenSnapshot): TokenSnapshot? = synchronized(this) {
        if (snapshot() == expected) {
            clear()
            // Returns the snapshot after clearing, carrying whatever epoch clear() produced.
            snapshot()
        } else {
            null
        }
    }

    /** Снимок текущей сессии с её эпохой. */
    fun snapshot(): TokenSnapshot = synchronized(this) {
        // One monitor keeps both tokens and the epoch from one session, provided writers lock this
        // too.
        TokenSnapshot(accessToken(), refreshToken(), sessionEpoch)
    }

    /** Эпоха сессии; по умолчанию 0. */
    val sessionEpoch: Long get() = 0L

    /** Была ли у этой установки когда-либо сессия. */
    val hadSession: Boolean

    /** Закэшированный профиль пользователя в JSON либо null. */
    fun cachedUserJson(): String?

    /** Сохраняет профиль пользователя в JSON. */
    fun saveUserJson(json: String)

    /** Сбрасывает сессию. */
    fun clear()
}
