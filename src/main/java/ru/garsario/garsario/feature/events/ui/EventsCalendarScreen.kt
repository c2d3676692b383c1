/*
 * Shows the events section as a month calendar, with the selected day's events listed below it,
 * driven by EventsViewModel state. The screen collects the view model's state, messages and
 * navigation events, and keeps the selected day and "today" as local state. Events are grouped by
 * day once per list, and that grouping feeds both the per-day counts in MonthCalendar and the list
 * under the day title. Until a list arrives the body shows either an error with retry or a loading
 * indicator; after that, pull-to-refresh calls vm.refresh.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.YearMonth
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.CreateEventRoute
import ru.garsario.garsario.app.nav.EventsArchiveRoute
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.CreateFab
import ru.garsario.garsario.feature.events.common.ResumeRefresh
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.fabClearance
import ru.garsario.garsario.feature.events.common.sectionCardColors
import ru.garsario.garsario.feature.events.common.sectionCardShape
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Scaffold

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun EventsCalendarScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: EventsViewModel = xionViewModel(),
) {
    // The State object itself is kept alongside the delegated value because it is passed to
    // EventItemContent for every list item.
    val uiStateHolder = vm.state.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val snackbar = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbar)
    // Keyed on vm, so the collector restarts only if the view model instance changes; each emitted
    // navigation value is forwarded to onNavigate unchanged.
    LaunchedEffect(vm) { vm.navigation.collect { onNavigate(it) } }

    // Возврат на экран — перечитываем данные.
    ResumeRefresh(vm::onResumed)

    // При каждом возобновлении обновляем «сегодня»: дата могла смениться.
    var today by remember { mutableStateOf(LocalDate.now()) }
    // The Unit key keeps the effect from being recreated on recomposition, so the body runs once
    // per resume. The onPauseOrDispose block is required by the API and does nothing here.
    LifecycleResumeEffect(Unit) {
        today = LocalDate.now()
        onPauseOrDispose {}
    }
    // Выбранный день храним эпоч-днём, чтобы пережил поворот/смерть процесса.
    var selectedEpochDay by rememberSaveable { mutableStateOf(LocalDate.now().toEpochDay()) }
    // Converts back on every recomposition, so selected always matches the saved epoch day (for
    // example 0 gives 1970-01-01).
    val selected = LocalDate.ofEpochDay(selectedEpochDay)

    // Страницы пейджера отсчитываются относительно последнего месяца календаря.
    val lastMonth = remember(today) { CalendarGrid.lastMonth(today) }
    // Maps a month to its pager page index relative to lastMonth; it is used both for the initial
    // page and through CalendarGrid.monthCount for the page total.
    val pageOf = { month: YearMonth -> CalendarGrid.pageOf(month, lastMonth) }
    // initialPage applies only when the pager state is first created, so later changes to selected
    // do not move the pager by themselves.
    val pagerState = rememberPagerState(
        initialPage = pageOf(YearMonth.from(selected)),
        pageCount = { CalendarGrid.monthCount(lastMonth) },
    )

    Scaffold(
        topBar = {
            SectionTopBar(title = "Мероприятия", onBack = onBack) {
                // The archive button appears only for admins and navigates directly, without going
                // through the view model.
                if (uiState.isAdmin) {
                    SectionIconButton(
                        icon = XionIcons.Inventory2Outlined,
                        contentDescription = "Архив",
                        onClick = { onNavigate(EventsArchiveRoute) },
                    )
                }
                // Unlike the archive button, proposals go through vm.openProposals, so any
                // resulting route arrives via vm.navigation.
                SectionIconButton(
                    icon = XionIcons.ForumOutlined,
                    contentDescription = "Предложения",
                    onClick = vm::openProposals,
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            CreateFab(onClick = { onNavigate(CreateEventRoute()) })
        },
    ) { padding ->
        val events = uiState.events
        val loadError = uiState.load.error
        // The error screen replaces content only while no list has been loaded yet; once events
        // exist, a later load error leaves the list on screen.
        if (events == null && loadError != null) {
            SectionError(loadError, vm::retry, padding)
        } else if (events == null) {
            // No list and no error means the first load is still in progress.
            SectionLoading(padding)
        } else {
            // Группировка событий по дню пересчитывается только при смене списка.
            val byDay = remember(events) { CalendarGrid.byDay(events) }
            // Days with no entry in byDay fall back to an empty list, so they take the EmptyState
            // branch below.
            val dayEvents = byDay[selected].orEmpty()
            // The refresh indicator tracks load.refreshing only; the first load never reaches
            // here, because events is still null then.
            PullToRefreshBox(
                isRefreshing = uiState.load.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = fabClearance),
                ) {
                    // Fixed string keys keep the calendar and title items stable while the event
                    // items below change.
                    item(key = "calendar") {
                        // Календарь месяца — в отдельной карточке.
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            shape = sectionCardShape,
                            colors = sectionCardColors(),
                        ) {
                            MonthCalendar(
                                pagerState = pagerState,
                                today = today,
                                selected = selected,
                                eventCount = { day -> byDay[day]?.size ?: 0 },
                                onDayClick = { selectedEpochDay = it.toEpochDay() },
                            )
                        }
                    }
                    // Заголовок выбранного дня с числом событий на нём.
                    item(key = "dayTitle") {
                        // The title takes the day's event count, so it changes whenever dayEvents
                        // changes, even on the same date.
                        Text(
                            text = RuFormats.calendarSelectedDayTitle(selected, dayEvents.size),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, end = 16.dp, bottom = 6.dp)
                                .semantics { heading() },
                        )
                    }
                    if (dayEvents.isEmpty()) {
                        item("empty") {
                            EmptyState("В этот день мероприятий нет")
                        }
                    } else {
                        // Event ids are used as keys, so they must be unique within a day, because
                        // LazyColumn rejects duplicate keys. EventItemContent returns a lambda
                        // that is invoked with the item scope and the index.
                        items(
                            dayEvents.size,
                            key = { dayEvents[it].id },
                            itemContent = { EventItemContent(dayEvents, vm, onNavigate, uiStateHolder).invoke(this, it) },
                        )
                    }
                }
            }
        }
    }
}

/** Пустой день календаря: строка-подсказка внутри списка. */
@Composable
private fun EmptyState(text: String) {
    // Fills the width and centers the hint so it sits under the day title.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}
