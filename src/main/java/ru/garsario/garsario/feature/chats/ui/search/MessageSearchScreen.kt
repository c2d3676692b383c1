package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

private val InputSize = 20.sp
private val NameSize = 18.sp
private val SnippetSize = 17.sp
private val ChatLineSize = 15.sp
private val StampSize = 14.sp
private val MessageTitleSize = 21.sp
private val MessageTextSize = 17.sp
private const val LOAD_MORE_AHEAD = 4

@Composable
fun MessageSearchScreen(nav: NavHostController) {
    val vm = xionViewModel<MessageSearchViewModel>()
    // Collection stops while the lifecycle is below STARTED, so state updates are not observed in
    // the background.
    val state by vm.state.collectAsStateWithLifecycle()

    // Each callback is wrapped in remember keyed on nav or vm, so the same lambda instance is
    // passed on every recomposition until that key changes.
    MessageSearchContent(
        state = state,
        hasChat = vm.chatId != null,
        chatTitle = vm.chatTitle,
        onBack = remember(nav) { { nav.navigateUp() } },
        onInput = remember(vm) { vm::onInput },
        onClear = remember(vm) { vm::clear },
        onSearch = remember(vm) { vm::searchNow },
        onLoadMore = remember(vm) { vm::loadMore },
        // Клик по хиту: внутри чата — к сообщению, иначе — открыть сам чат.
        onHit = remember(nav, vm) {
            { hit: MessageSearchHit ->
                if (vm.chatId != null) {
                    nav.navigateChat(hit.chatId, hit.messageId)
                } else {
                    nav.navigateChat(hit.chatId)
                }
            }
        },
    )
}
