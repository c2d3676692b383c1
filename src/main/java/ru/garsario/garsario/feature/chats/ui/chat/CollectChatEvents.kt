/*
 * Collects the view model's one-shot events, suspending until collection ends, and hands each one
 * to a ChatEventCollector built from the screen's navigation, snackbar, list, keyboard and input
 * state.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectChatEvents(
    vm: ChatViewModel,
    nav: NavHostController,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    listState: LazyListState,
    rowsState: State<List<ChatRow>>,
    showEmoji: MutableState<Boolean>,
    inputFocus: FocusRequester,
) {
    // The receiver scope becomes launchedScope, so scroll-to-message jobs belong to this
    // collection; the separate scope argument serves navigation and snackbars.
    vm.events.collect(
        ChatEventCollector(
            launchedScope = this,
            vm = vm,
            nav = nav,
            keyboard = keyboard,
            scope = scope,
            snackbar = snackbar,
            listState = listState,
            rowsState = rowsState,
            showEmoji = showEmoji,
            inputFocus = inputFocus,
        )
    )
}
