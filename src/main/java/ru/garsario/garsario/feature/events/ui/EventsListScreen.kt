/*
 * Shows the family events list with loading, error and empty states, pull-to-refresh, and a create
 * button. State, snackbar messages and navigation requests all come from the view model. Card
 * actions (RSVP, archive, delete) go back to it by event id, while navigation goes out through
 * onNavigate. On entry, the list scrolls once to the first event that has not yet passed.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.ZoneId
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.CreateEventRoute
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.app.nav.EventsCalendarRoute
import ru.garsario.garsario.feature.events.common.CreateFab
import ru.garsario.garsario.feature.events.common.ResumeRefresh
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.fabClearance
import ru.garsario.garsario.feature.events.data.FamilyEvent
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Scaffold

@Composable
fun EventsListScreen(onBack: () -> Unit, onNavigate: (Any) -> Unit, vm: EventsViewModel = xionViewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbar)
    // Keyed on vm, so collection restarts only when the view model instance changes, and every
    // route it emits is forwarded to onNavigate.
    LaunchedEffect(vm) { vm.navigation.collect { onNavigate(it) } }
    ResumeRefresh(vm::onResumed)
    Scaffold(
        topBar = { SectionTopBar("Мероприятия", onBack) { SectionIconButton(XionIcons.calendarViewMonth, "Календарь", { onNavigate(EventsCalendarRoute) }) } },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = { CreateFab { onNavigate(CreateEventRoute()) } },
    ) { padding ->
        when {
            // The full-screen error appears only while no list has been loaded yet. Once events
            // exist, a failed load never replaces the list shown.
            state.events == null && state.load.error != null -> SectionError(state.load.error!!, vm::retry, padding)
            // No events and no error means the first load is still in progress.
            state.events == null -> SectionLoading(padding)
            else -> {
                // Non-null here, because both branches above handle the null case.
                val events = state.events!!
                PullToRefreshBox(
                    isRefreshing = state.load.refreshing, onRefresh = vm::refresh,
                    modifier = Modifier.fillMaxSize().padding(padding),
                ) {
                    // The empty state stays inside PullToRefreshBox, so the user can still pull to
                    // refresh an empty list.
                    if (events.isEmpty()) {
                        SectionEmpty(XionIcons.eventAvailableOutlined, "Нет мероприятий")
                    } else {
                        val listState = rememberLazyListState()
                        // На вхождение в раздел — прокрутка к первому предстоящему (прошедшее уезжает
                        // вверх, видно ближайшие). Один раз на «поколение» списка: после pull-to-
                        // refresh новые списки снова не пролистываем — позицию читающего не сбиваем.
                        var positioned by rememberSaveable { mutableStateOf(false) }
                        // The key is always true in this branch, so the effect runs once per entry
                        // into this composition. The rememberSaveable flag keeps it from
                        // re-scrolling after recreation or after a refresh replaces the list.
                        LaunchedEffect(events.isNotEmpty()) {
                            if (!positioned) {
                                positioned = true
                                val upcoming = firstUpcomingIndex(events, LocalDate.now())
                                // An index of 0 means the first item is already at the top, so no
                                // scroll happens. For example, with two past events followed by
                                // upcoming ones, upcoming is 2 and the list jumps to the third
                                // card.
                                if (upcoming > 0) listState.scrollToItem(upcoming)
                            }
                        }
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, fabClearance),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keying by id keeps each card's composition state attached to its
                            // event when the list changes.
                            items(events, key = { it.id }) { e ->
                                EventCard(
                                    event = e, isAdmin = state.isAdmin, rsvpBusy = e.id in state.rsvpBusy,
                                    onRsvp = { vm.rsvp(e.id, it) },
                                    onDetails = { onNavigate(EventDetailsRoute(e.id)) },
                                    onArchive = { vm.archive(e.id) }, onDelete = { vm.delete(e.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Индекс первого события, начинающегося сегодня или позже (по дате в [zone]).
 * Всё в прошлом → последнее; пустой список → 0.
 */
fun firstUpcomingIndex(
    events: List<FamilyEvent>,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): Int {
    // An empty list yields 0, which the caller treats as no scroll.
    if (events.isEmpty()) return 0
    // Each start instant is converted to a calendar date in zone before the comparison. So an
    // event starting at 00:30 today local time counts as upcoming. With dates yesterday, today and
    // tomorrow, the result is 1.
    val first = events.indexOfFirst { !it.startsAt.atZone(zone).toLocalDate().isBefore(today) }
    // If every event is in the past, the last index is returned. For example, three past events
    // give 2, so the view lands at the end of the list.
    return if (first >= 0) first else events.lastIndex
}
