/*
 * Searches families by surname and lets the user ask to join one. The typed query lives in
 * saveable local state. Each edit only notifies the view model, and a search runs only from the
 * keyboard's search action or the trailing button, which pass the current text to vm.search. The
 * UI draws vm.state (loading, tooShort, searched, results, joinStates, sendingId) and shows each
 * string from vm.messages as a snackbar. A join tap only stores the family id; the confirmation
 * dialog then calls vm.join, and that call's completion callback closes the dialog.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.compose.runtime.LaunchedEffect
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold

@Composable
fun FindFamilyScreen(nav: NavHostController, vm: FindFamilyViewModel = xionViewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // recompositions happen for state changes while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The text is kept here rather than in the view model, so it survives configuration changes
    // through rememberSaveable and reaches the view model only when a search is triggered.
    var query by rememberSaveable { mutableStateOf("") }
    var joinTarget by rememberSaveable { mutableStateOf<String?>(null) } // family id awaiting confirmation
    val focus = remember { FocusRequester() }
    val keyboard = LocalFocusManager.current

    // showSnackbar suspends until the snackbar is dismissed, so messages emitted in a burst are
    // shown one after another rather than replacing each other.
    LaunchedEffect(Unit) {
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    // Open with the cursor in the search field.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Scaffold(
        topBar = {
            TopAppBar(title = { appBarTitle() }, navigationIcon = { BackButton(onBack = { nav.popBackStack() }) })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner), verticalArrangement = Arrangement.Top) {
            // onQueryChanged receives no text; typing alone never starts a search.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; vm.onQueryChanged() },
                modifier = Modifier.fillMaxWidth().padding(16.dp).focusRequester(focus),
                placeholder = { searchPlaceholder() },
                leadingIcon = { searchLeadingIcon() },
                supportingText = if (state.tooShort) { { searchTooShortText() } } else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboard.clearFocus(); vm.search(query) }),
                trailingIcon = {
                    TooltipIconButton(
                        icon = XionIcons.arrowForward,
                        label = "Искать",
                        onClick = { keyboard.clearFocus(); vm.search(query) },
                    )
                },
            )

            // The bar is drawn above the message or list rather than replacing it, so earlier
            // results stay visible during a new search.
            if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            // Branch order matters: "nothing found" needs searched and not loading. During a first
            // search (results empty, loading true), the second branch shows the start prompt under
            // the progress bar instead.
            when {
                state.results.isEmpty() && state.searched && !state.loading -> CenterMessage("Ничего не найдено")
                state.results.isEmpty() -> CenterMessage("Начните поиск по фамилии")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps each card's identity stable when results change. A family
                    // missing from joinStates is treated as CanJoin.
                    items(state.results, key = { it.id }) { family ->
                        FoundFamilyCard(
                            family = family,
                            joinState = state.joinStates[family.id] ?: JoinState.CanJoin,
                            sending = state.sendingId == family.id,
                            onJoin = { joinTarget = family.id },
                        )
                    }
                }
            }
        }
    }

    // The dialog is resolved against the current results each time. If the stored id is no longer
    // among them, nothing is drawn, but joinTarget keeps its value and the dialog returns if that
    // family reappears.
    joinTarget?.let { id ->
        val family = state.results.find { it.id == id }
        if (family != null) {
            JoinRequestDialog(
                familyName = family.name,
                sending = state.sendingId == family.id,
                onSend = { message -> vm.join(family, message) { joinTarget = null } },
                onDismiss = { joinTarget = null },
            )
        }
    }
}

/**
 * One search result: the name and member count on the left, and on the right either a join button
 * or a status badge chosen by joinState.
 */
@Composable
private fun FoundFamilyCard(
    family: Family,
    joinState: JoinState,
    sending: Boolean,
    onJoin: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column only the width left after the spacer and action, so
            // long names wrap to two lines and then ellipsize instead of pushing the button off
            // the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    family.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The raw membersCount is passed to RuPlural.members.count, and its returned text
                // is shown.
                Text(
                    RuPlural.members.count(family.membersCount),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Exhaustive over the three JoinState values. sending is compared per family, so only
            // the card whose request is in flight disables its button.
            when (joinState) {
                JoinState.CanJoin -> Button(
                    onClick = onJoin,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !sending,
                ) { joinButtonLabel() }
                JoinState.Sent -> StatusBadge("Заявка отправлена", BadgeTone.Warning)
                JoinState.Member -> StatusBadge("Вы участник", BadgeTone.Secondary)
            }
        }
    }
}

@Composable
private fun appBarTitle() = Text("Найти семью")

@Composable
private fun searchPlaceholder() = Text("Фамилия")

@Composable
private fun searchLeadingIcon() = Icon(XionIcons.search, contentDescription = null)

/**
 * The hint interpolates FindFamilyViewModel.MIN_QUERY, so the shown minimum follows the view
 * model's constant.
 */
@Composable
private fun searchTooShortText() = Text("Введите не меньше ${FindFamilyViewModel.MIN_QUERY} символов")

@Composable
private fun joinButtonLabel() = Text("Вступить")
