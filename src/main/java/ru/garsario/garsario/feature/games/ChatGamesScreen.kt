/*
 * Shows the mini-games of one chat: a list of game kinds to start and of games already in the
 * chat, or the opened game with an optional call panel. The signed-in user id comes from the auth
 * state and drives both view-model observation and the ownership check that decides whether the
 * view-model state is shown. Every button routes to a view-model method, and back navigation
 * either leaves the opened game or closes the screen.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.ui.platform.BackHandler
import kotlinx.serialization.json.JsonObject

@Composable
fun ChatGamesScreen(route: ChatGamesRoute, onClose: () -> Unit) {
    val vm = xionViewModel<ChatGamesViewModel>()
    val auth by Xion.graph.auth().state.collectAsStateWithLifecycle()
    val userId = auth.user?.id
    // The view model state is only shown when it belongs to the signed-in user.
    val owned = userId != null && vm.currentOwner(userId)
    val observed by vm.state.collectAsStateWithLifecycle()
    // When the state is not owned, a default ChatGamesState is rendered, so the screen shows no
    // games and no selection rather than the previous user's data.
    val ui = if (owned) observed else ChatGamesState()
    val lifecycle = LocalLifecycleOwner.current
    val focused = LocalWindowInfo.current.isWindowFocused
    // The effect restarts whenever a key changes and does nothing without a user or window focus,
    // so losing focus cancels observation. repeatOnLifecycle then reruns observe each time the
    // lifecycle reaches STARTED and cancels it on STOP.
    LaunchedEffect(vm, route.chatId, userId, lifecycle, focused) {
        if (userId == null || !focused) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.observe(route.chatId, userId)
        }
    }
    // System back closes the screen only from the list; with a game open it returns to the list
    // instead.
    BackHandler(onBack = { if (ui.selected == null) onClose() else vm.back() })
    val party = ui.party
    val theme = party?.kind()
    GameRoomSurface(theme, Modifier.fillMaxSize()) {
        val title = theme?.label ?: "Мини-игры"
        Column(
            Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header shows a back arrow only while a game is open, and it is disabled while an
            // action is posting.
            GameRoomHeader(title, if (ui.selected != null) vm::back else null, onClose, backEnabled = !ui.posting)

            ui.error?.let { error ->
                Surface(color = MaterialTheme.colorScheme.errorContainer) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(error, Modifier.weight(1f))
                        TextButton(onClick = vm::reload, content = { Text("Повторить") })
                    }
                }
            }
            if (ui.loading || ui.posting) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 5.dp))
            }

            // Keying on the selection gives each opened game, and the list, its own scroll state,
            // so switching views starts at the top.
            val scroll = key(ui.selected) { rememberScrollState() }
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll).padding(bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (party != null && theme != null) {
                    key(ui.selected) {
                        // The call panel appears only when the window is focused, the route allows
                        // calls and the party reports call recipients for this user.
                        if (focused && route.canCall && userId != null && party.gameCallRecipients(userId) != null) {
                            // The check reads vm.state.value when it is called, not the captured
                            // ui, and also requires the selection to match the game this panel was
                            // built for, so a late call is refused after navigating away or losing
                            // ownership.
                            val canCall = remember(vm, userId, ui) {
                                {
                                    val current = vm.state.value
                                    vm.currentOwner(userId) && current.available && !current.posting && current.selected == ui.selected
                                }
                            }
                            val getParty = remember(vm) { { vm.state.value.party } }
                            GameCallPanel(route, party, userId, canCall, getParty)
                        }
                        // Party controls are disabled while a post is in flight or the state is
                        // unavailable.
                        Party(party, theme, userId, ui.posting || !ui.available, vm::invite, vm::action)
                    }
                } else if (ui.selected == null) {
                    ui.kinds.forEach { choice ->
                        GameTile(choice, choice.description, enabled = ui.available && !ui.posting) { vm.create(choice) }
                    }
                    if (ui.games.isNotEmpty()) Text("Партии в этом чате", style = MaterialTheme.typography.titleSmall)
                    ui.games.forEach { game ->
                        val kind = game.kind() ?: return@forEach
                        val id = game.text("id") ?: return@forEach
                        GameTile(kind, game.listCaption(), enabled = ui.available && !ui.posting) { vm.open(id) }
                    }
                }
            }
        }
    }
}

/**
 * Example: status "active" with viewerIndex 1 and turnIndex 1 gives "Ваш ход", and a missing
 * viewerIndex gives "Идёт партия". "waiting" with two player ids and maxPlayers 4 gives "Ожидает
 * игроков · 2 / 4". Any other or missing status falls to "Завершена".
 */
private fun kotlinx.serialization.json.JsonObject.listCaption(): String = when (text("status")) {
    "active" -> if (number("viewerIndex") != null && number("viewerIndex") == number("turnIndex")) "Ваш ход" else "Идёт партия"
    "waiting" -> "Ожидает игроков · ${playerIds().size} / ${number("maxPlayers")}"
    "cancelled" -> "Отменена"
    else -> "Завершена"
}
