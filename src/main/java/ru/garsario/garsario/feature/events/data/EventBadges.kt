package ru.garsario.garsario.feature.events.data

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.storage.LocalSettings

/**
 * Source of truth for the "is anything on?" signal shown on the
 * bottom-nav Events icon and its Today / Tomorrow / Day-after chips.
 *
 * [counts] runs on an *application* scope and is kept warm by
 * [kotlinx.coroutines.flow.SharingStarted.WhileSubscribed], so it stays
 * active for [STOP_TIMEOUT_MS] after the last subscriber detaches. It is
 * fed by a [EventsRepository.changes]-debounced [EventsRepository.refresh]
 * and the repository's cached event list; all counting is done
 * client-side.
 */
@Singleton
class EventBadges(
    private val repo: EventsRepository,
    badgeDays: Flow<Int>,
    scope: CoroutineScope,
    private val zone: () -> ZoneId,
) {
    @Inject
    constructor(
        repo: EventsRepository,
        settings: LocalSettings,
        @ApplicationScope scope: CoroutineScope,
    ) : this(repo, settings.eventBadgeDays, scope, { ZoneId.systemDefault() })

    /**
     * A refresh first (so the chips update on cold start), then a
     * debounced refresh on every [EventsRepository.changes] emission,
     * alongside the repo's cached full list. A null emission from
     * `observe(null)` is sent as an empty list.
     *
     * Refresh failures are swallowed: a badge is not worth crashing the
     * app over. CancellationException rethrows so structured cancellation
     * works when the StateFlow scope tears down.
     */
    private val allEvents: Flow<List<FamilyEvent>> = channelFlow {
        // Refreshing runs in a child coroutine so it does not block collecting observe() below;
        // both stop together when the channelFlow is cancelled.
        launch {
            refreshQuietly()
            repo.changes.debounce(CHANGES_DEBOUNCE_MS).collect {
                refreshQuietly()
            }
        }
        repo.observe(null).collect { send(it.orEmpty()) }
    }

    /**
     * combine waits until all three sources have emitted, so subscribers see the all-zero
     * EventDayCounts() until a list, a day count and a date have all arrived. The trailing
     * distinctUntilChanged drops recomputes that give equal counts.
     */
    val counts: StateFlow<EventDayCounts> = combine(
        allEvents,
        badgeDays.distinctUntilChanged(),
        today(),
    ) { events, days, date ->
        computeEventCounts(events, days, date, zone())
    }
        .distinctUntilChanged()
        .stateIn(
            scope,
            SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            EventDayCounts(),
        )

    private suspend fun refreshQuietly() {
        try {
            repo.refresh(null)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Swallowed: a failed badge refresh is not fatal.
        }
    }

    /**
     * Emits today's local date immediately, then again at the next
     * midnight. The delay is re-derived from atStartOfDay of the next
     * day plus a 1s pad on each tick rather than a fixed 24h interval.
     */
    private fun today(): Flow<LocalDate> = flow {
        // zone() is re-read on every tick rather than captured once.
        var now = ZonedDateTime.now(zone())
        emit(now.toLocalDate())
        while (true) {
            val nextMidnight = now.toLocalDate()
                .plusDays(1)
                .atStartOfDay(zone())
            // Waits until the zone's actual next start of day plus 1s, so the clock re-read below
            // is already on the new date; a day across a DST change need not be 24h. At 23:59:30
            // this waits 30,000 + 1,000 = 31,000 ms.
            delay(Duration.between(now, nextMidnight).toMillis() + 1000)
            now = ZonedDateTime.now(zone())
            emit(now.toLocalDate())
        }
    }

    suspend fun refresh() = refreshQuietly()

    private companion object {
        /**
         * Debounce window for the badge's self-refresh on repository changes.
         */
        const val CHANGES_DEBOUNCE_MS = 400L

        /**
         * Grace window after the last badge subscriber detaches before the
         * [counts] StateFlow stops its upstream.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
