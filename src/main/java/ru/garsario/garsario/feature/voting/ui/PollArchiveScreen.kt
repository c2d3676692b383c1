/*
 * Shows archived polls from the view model's state in one of three phases. If nothing has loaded
 * yet, it shows an error view with retry when an error is set, and a loading view otherwise. Once
 * a list exists, it shows a pull-to-refresh list. Card actions call back into the view model by
 * poll id or navigate to the poll's details route.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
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
import ru.garsario.garsario.app.nav.PollDetailsRoute
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.events.common.SectionArchiveCard
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Scaffold

// Архив голосований: просмотр, разархивация и удаление.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PollArchiveScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: PollArchiveViewModel = xionViewModel(),
) {
    // Collection pauses while the lifecycle is below started and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps one snackbar host across recompositions, so messages already queued into it
    // survive redraws.
    val snackbar = remember { SnackbarHostState() }

    SectionMessages(vm.messages, snackbar)

    Scaffold(
        topBar = { SectionTopBar("Архив голосований", onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val ps = state.polls
        // The full-screen error appears only before any list exists; once polls are loaded, a
        // later error leaves the list on screen and is not rendered here.
        if (ps == null && state.load.error != null) {
            // The !! depends on the null check just above, because the property is read again
            // rather than smart-cast.
            SectionError(state.load.error!!, onRetry = vm::retry, contentPadding = padding)
        } else if (ps == null) {
            SectionLoading(contentPadding = padding)
        } else {
            PullToRefreshBox(
                isRefreshing = state.load.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // An empty but non-null list means loading finished with zero polls, so the
                // placeholder sits inside the refresh box and pulling still works.
                if (ps.isEmpty()) {
                    SectionEmpty(XionIcons.inventory2Outlined, "Архив пуст")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying by poll id keeps each card's state tied to its poll when
                        // unarchive or delete removes rows.
                        items(ps, key = { it.id }) { p ->
                            SectionArchiveCard(
                                title = p.question,
                                meta = RuPlural.votes.count(p.total),
                                deleteWarning = "Голосование и все голоса будут удалены без возможности восстановления.",
                                onOpen = { onNavigate(PollDetailsRoute(p.id)) },
                                onUnarchive = { vm.unarchive(p.id) },
                                onDelete = { vm.delete(p.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}
