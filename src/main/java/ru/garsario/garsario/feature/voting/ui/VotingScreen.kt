/*
 * Shows the voting screen: it collects the view model's state, one-off messages and navigation
 * events, then draws a top bar, a create button and the poll list. The body picks one of three
 * views. If polls are null and a load error exists, it shows an error with retry. If polls are
 * null with no error, it shows a spinner. Otherwise it shows a pull-to-refresh area holding either
 * an empty hint or the poll cards. Card actions pass the poll id to the view model, while details,
 * archive and create routes go straight to onNavigate.
 */
package ru.garsario.garsario.feature.voting.ui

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.nav.CreatePollRoute
import ru.garsario.garsario.app.nav.PollArchiveRoute
import ru.garsario.garsario.app.nav.PollDetailsRoute
import ru.garsario.garsario.feature.events.common.CreateFab
import ru.garsario.garsario.feature.events.common.ResumeRefresh
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.fabClearance
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Scaffold

/**
 * «Голосование» — список опросов с карточками для голосования.
 * Админу в шапке доступен архив; «Предложения» и кнопка создания опроса ([CreatePollRoute]) — всем.
 */
@Composable
fun VotingScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    // ViewModel берётся из DI-графа Xion вместе с SavedStateHandle экрана.
    vm: VotingViewModel = viewModel {
        // If the graph has no provider registered under the view model's class, error() throws
        // immediately with a message naming the class, instead of handing on a null.
        val provider = Xion.graph.viewModels()[VotingViewModel::class.java]
            ?: error("${VotingViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // The provider runs inside SavedStateHolder.with, using the handle made from this
        // factory's CreationExtras. The cast assumes the provider registered under
        // VotingViewModel's class returns that type.
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as VotingViewModel }
    },
) {
    // By default this collects only while the lifecycle is at least STARTED, so a screen in the
    // background does not consume state updates.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; SectionMessages and SnackbarHost share
    // this one instance.
    val snackbar = remember { SnackbarHostState() }

    SectionMessages(vm.messages, snackbar)
    // Keyed on vm, so the collector restarts only when the view model instance changes. Every
    // emitted route is passed to onNavigate.
    LaunchedEffect(vm) { vm.navigation.collect(onNavigate) }
    ResumeRefresh(vm::onResumed)

    Scaffold(
        topBar = {
            SectionTopBar(title = "Голосование", onBack = onBack) {
                // Read from state on each recomposition, so the archive button appears or
                // disappears as soon as the role changes.
                if (state.isAdmin) {
                    SectionIconButton(XionIcons.inventory2Outlined, "Архив", {
                        onNavigate(PollArchiveRoute)
                    })
                }
                SectionIconButton(XionIcons.forumOutlined, "Предложения", vm::openProposals)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = { CreateFab { onNavigate(CreatePollRoute()) } },
    ) { padding ->
        val polls = state.polls
        // Order matters here because both of the first two branches need polls == null. The error
        // check must come first, or a failed first load would spin forever.
        when {
            // Стартовая загрузка упала, данных нет — ошибка и «Повторить», а не «Пусто».
            polls == null && state.load.error != null -> SectionError(
                message = state.load.error!!,
                onRetry = vm::retry,
                contentPadding = padding,
            )
            // Первая загрузка ещё идёт — спиннер, а не ложное «Пока нет голосований».
            polls == null -> SectionLoading(padding)
            else -> {
                // The refresh indicator follows state.load.refreshing, which is separate from the
                // first-load spinner above.
                PullToRefreshBox(
                    isRefreshing = state.load.refreshing,
                    onRefresh = vm::refresh,
                    modifier = Modifier.fillMaxSize().padding(padding),
                ) {
                    // The empty state sits inside the refresh box, so the user can still pull to
                    // reload an empty list.
                    if (polls.isEmpty()) {
                        // The hint depends on role. For example, with isAdmin = false it reads
                        // "Предложите вопрос — кнопка внизу".
                        SectionEmpty(
                            icon = XionIcons.howToVoteOutlined,
                            title = "Пока нет голосований",
                            hint = if (state.isAdmin) {
                                "Создайте первое — кнопка внизу"
                            } else {
                                "Предложите вопрос — кнопка внизу"
                            },
                        )
                    } else {
                        // Низ списка приподнят на зазор FAB, чтобы последняя карточка не пряталась под кнопкой.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp,
                                bottom = fabClearance),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keying by poll id keeps each card's item state attached to its poll
                            // when the list changes. LazyColumn throws if two polls share an id.
                            // busy is checked per id, so only the affected card is disabled.
                            items(polls, key = { it.id }) { p ->
                                PollCard(
                                    poll = p,
                                    now = state.now,
                                    isAdmin = state.isAdmin,
                                    busy = p.id in state.busy,
                                    onVote = { optionId -> vm.vote(p.id, optionId) },
                                    onVoteCustom = { text -> vm.voteCustom(p.id, text) },
                                    onDetails = { onNavigate(PollDetailsRoute(p.id)) },
                                    onArchive = { vm.archive(p.id) },
                                    onDelete = { vm.delete(p.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
