/*
 * Publishes session signals as hot shared flows: refresh confirmations numbered by a counter, and
 * expiry events carrying the cleared token snapshot. Each flow has no replay and one extra buffer
 * slot that drops the oldest value, so tryEmit never suspends or fails. Events sent with no active
 * collector are lost, and a slow collector may see only the newest.
 */
package ru.garsario.garsario.core.api

import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Сессионные события: подтверждение обновления токенов и истечение сессии.
 */
@Singleton
class SessionEvents @Inject constructor() {

    private val refreshRevision = AtomicLong()
    private val _refreshed = MutableSharedFlow<SessionRefreshConfirmation>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    internal val refreshed: SharedFlow<SessionRefreshConfirmation> = _refreshed

    internal fun notifyRefreshed(before: TokenSnapshot, after: TokenSnapshot) {
        // The revision is taken before emitting, so it starts at 1 and stays unique. Collectors
        // may see gaps when emissions go uncollected.
        _refreshed.tryEmit(
            SessionRefreshConfirmation(
                before = before,
                after = after,
                revision = refreshRevision.incrementAndGet(),
            ),
        )
    }

    /**
     * Сессия аннулирована; событие несёт очищенный снимок токенов.
     */
    private val _expired = MutableSharedFlow<TokenSnapshot>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val expired: SharedFlow<TokenSnapshot> = _expired
    fun notifyExpired(cleared: TokenSnapshot) { _expired.tryEmit(cleared) }
}
