/*
 * Renders the archived-events list from the view model's state flow, choosing between an error
 * panel, a loading panel, and a pull-to-refresh list. The view model's message stream feeds a
 * snackbar host that stays the same across recompositions. Each card opens the event's details
 * route through onNavigate and sends unarchive or delete for its id back to the view model.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionArchiveCard
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Scaffold

/**
 * Archived events; each card can be opened, unarchived or deleted.
 */
@Composable
fun EventsArchiveScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: EventsArchiveViewModel = xionViewModel(),
) {
    // State is collected with lifecycle awareness, so collection pauses while the screen is below
    // the started state, and each new value recomposes the branches below.
    val s by vm.state.collectAsStateWithLifecycle()
    // remember keeps one snackbar host across recompositions, so a snackbar being shown is not
    // dropped when the screen redraws.
    val snackbar = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbar)

    Scaffold(
        topBar = { SectionTopBar("Архив мероприятий", onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        val events = s.events
        when {
            // The full-screen error shows only while events is null; once a list exists it stays
            // visible whatever s.load.error holds.
            events == null && s.load.error != null ->
                SectionError(s.load.error!!, vm::retry, pad)
            // A null list with no error means nothing has loaded yet.
            events == null -> SectionLoading(pad)
            else -> PullToRefreshBox(
                isRefreshing = s.load.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize().padding(pad),
            ) {
                // The empty panel still sits inside the refresh box, so the user can pull to
                // reload an empty archive.
                if (events.isEmpty()) {
                    SectionEmpty(XionIcons.inventory2Outlined, "Архив пуст")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying by id ties each card's state to its event rather than its
                        // position when the list changes.
                        items(events, key = { it.id }) { e ->
                            SectionArchiveCard(
                                title = e.title,
                                meta = RuFormats.eventArchiveStart(e.startsAt),
                                deleteWarning = "Мероприятие и все ответы будут удалены без возможности восстановления.",
                                onOpen = { onNavigate(EventDetailsRoute(e.id)) },
                                onUnarchive = { vm.unarchive(e.id) },
                                onDelete = { vm.delete(e.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}
