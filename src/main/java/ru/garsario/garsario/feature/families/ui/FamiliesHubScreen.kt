package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.filterNotNull
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.CreateFamilyRoute
import ru.garsario.garsario.app.nav.FamilyDetailRoute
import ru.garsario.garsario.app.nav.FindFamilyRoute
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.families.data.Membership
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Scaffold

/** Ключ, под которым экран создания семьи оставляет хабу сообщение. */
private const val NOTICE_KEY = "families_notice"

/**
 * Хаб «Семьи»: мои семьи (открываются) и заявки, ещё ждущие решения или отклонённые. Сверху —
 * поиск семьи, внизу — создание своей. Сообщение от экрана создания показывается снекбаром.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamiliesHubScreen(
    nav: NavHostController,
    savedStateHandle: SavedStateHandle,
    vm: FamiliesHubViewModel = xionViewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(savedStateHandle) {
        savedStateHandle.getStateFlow<String?>(NOTICE_KEY, null).filterNotNull().collect {
            // Снимаем сразу, чтобы возврат на экран не повторил сообщение.
            savedStateHandle[NOTICE_KEY] = null
            snackbar.showSnackbar(it)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Семьи") },
                navigationIcon = { BackButton { nav.popBackStack() } },
                actions = { TooltipIconButton(XionIcons.search, "Найти семью", { nav.navigate(FindFamilyRoute) }) },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                icon = { Icon(XionIcons.add, null) },
                text = { Text("Создать семью") },
                onClick = { nav.navigate(CreateFamilyRoute) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val list = state.memberships
        when {
            list == null && state.error != null ->
                ErrorWithRetry(state.error!!, Modifier.padding(padding), vm::retry)
            list == null -> LoadingBox(Modifier.padding(padding))
            else -> PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                val (mine, pending) = list.partition { it.canOpen }
                if (list.isEmpty()) {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        CenterMessage("Вы пока не состоите ни в одной семье. Найдите свою фамилию или создайте её.")
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (mine.isNotEmpty()) item("mine") { SectionTitle("Мои семьи") }
                        items(mine, key = { it.id }) { m ->
                            MembershipCard(m) { nav.navigate(FamilyDetailRoute(m.family.id)) }
                        }
                        if (pending.isNotEmpty()) item("pending") { SectionTitle("Заявки") }
                        items(pending, key = { it.id }) { m -> MembershipCard(m, onOpen = null) }
                    }
                }
            }
        }
    }
}

/** Бейджи членства: роль, судьба заявки и одобрение самой семьи. */
internal fun hubBadges(m: Membership): List<HubBadge> = buildList {
    if (m.isModerator && m.isApproved) add(HubBadge("Модератор", BadgeTone.Primary))
    if (m.isPending) add(HubBadge("Заявка на рассмотрении", BadgeTone.Warning))
    if (m.isRejected) add(HubBadge("Заявка отклонена", BadgeTone.Error))
    if (m.family.isAwaitingApproval) add(HubBadge("Семья ждёт одобрения", BadgeTone.Secondary))
    if (m.family.isRejected) add(HubBadge("Семья отклонена", BadgeTone.Error))
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

/** Карточка семьи; [onOpen] = null — семья ещё недоступна, карточка не нажимается. */
@Composable
private fun MembershipCard(m: Membership, onOpen: (() -> Unit)?) {
    val family = m.family
    Card(Modifier.fillMaxWidth().then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(
                url = family.avatarUrl,
                name = family.name,
                size = 48.dp,
                nonUserReason = AvatarNonUserReason.Family,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(family.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    RuPlural.members.count(family.membersCount),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                val badges = hubBadges(m)
                if (badges.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        badges.forEach { StatusBadge(it.text, it.tone) }
                    }
                }
            }
        }
    }
}
