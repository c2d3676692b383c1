package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.closeToDesktop

/** Одноразовые события экрана: снекбар, скролл к сообщению, навигация, выход из группы, фокус ввода. */
internal class ChatEventCollector(
    private val launchedScope: CoroutineScope,
    private val vm: ChatViewModel,
    private val nav: NavHostController,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val listState: LazyListState,
    /** [rowsState], не снимок `rows` — скролл к сообщению видит свежие строки. */
    private val rowsState: State<List<ChatRow>>,
    private val showEmoji: MutableState<Boolean>,
    private val inputFocus: FocusRequester,
) : FlowCollector<ChatEvent> {
    /**
     * Each event is handled on the collecting coroutine. Only ScrollToMessage is launched
     * separately, so a long scroll does not hold back later events.
     */
    override suspend fun emit(value: ChatEvent) {
        val ev = value
        // A LeftGroup event for another chat is ignored. Only leaving this chat closes the screen
        // to the desktop.
        when (ev) {
                        is ChatEvent.LeftGroup -> if (ev.chatId == vm.chatId) nav.closeToDesktop()
                        is ChatEvent.Open -> nav.go(scope, snackbar, ev.route)
                        is ChatEvent.Snack -> showSnack(scope, snackbar, ev.text)
                        is ChatEvent.ScrollToMessage -> launchedScope.launch {
                            // The rows are read from rowsState as they come, until they hold the
                            // message.
                            listState.scrollToMessage(rowsState, vm, ev.messageId, ev.positionCorrection)
                        }
                        ChatEvent.FocusInput -> {
                            // Сначала закрываем emoji-панель, затем ставим фокус на поле ввода.
                            showEmoji.value = false
                            // requestFocus can throw if the requester is not attached yet.
                            // runCatching swallows that, and the keyboard is still shown.
                            runCatching { inputFocus.requestFocus() }
                            keyboard?.show()
                        }
                    }
    }
}
