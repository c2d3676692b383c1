package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Scaffold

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
        inChat = vm.chatId != null,
        chatTitle = vm.chatTitle,
        onBack = remember(nav) { { nav.navigateUp() } },
        onInput = remember(vm) { vm::onInput },
        onClear = remember(vm) { vm::clear },
        onSearchNow = remember(vm) { vm::searchNow },
        onLoadMore = remember(vm) { vm::loadMore },
        // Клик по хиту открывает чат на найденном сообщении.
        onOpen = remember(nav, vm) { { hit: MessageSearchHit -> openHit(nav, vm, hit) } },
    )
}

/**
 * The message search screen: the search field in the top bar ([MessageSearchTopBar]), the "search
 * in this chat" line and the body chosen by [searchBody] ([MessageSearchContentBody]); "Найти"
 * starts a search at once.
 */
@Composable
fun MessageSearchContent(
    state: MessageSearchUiState,
    inChat: Boolean,
    chatTitle: String?,
    onBack: () -> Unit,
    onInput: (String) -> Unit,
    onClear: () -> Unit,
    onSearchNow: () -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
) {
    val fieldLine = with(LocalDensity.current) { searchFieldStyle().lineHeight.toDp() }
    Scaffold(
        topBar = { MessageSearchTopBar(fieldLine, state, inChat, onInput, onClear, onSearchNow, onBack) },
        floatingActionButton = {
            if (state.input.trim().length >= MIN_QUERY_LENGTH && !state.loading && state.input.trim() != state.query) {
                MessageSearchSubmitButton(onSearchNow)
            }
        },
    ) { padding ->
        MessageSearchContentBody(inChat, chatTitle, state, onLoadMore, onOpen, onSearchNow, padding)
    }
}

/** One-line search field: focused on entry while empty, "×" inside it once something is typed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SearchField(value: String, hint: String, onValueChange: (String) -> Unit, onClear: () -> Unit, onSearch: () -> Unit) {
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) { if (value.isEmpty()) focus.requestFocus() }
    val fieldStyle = searchFieldStyle()
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(end = 12.dp).focusRequester(focus),
        placeholder = { SearchFieldHint(hint, fieldStyle) },
        singleLine = true,
        leadingIcon = { Icon(XionIcons.search, contentDescription = null) },
        trailingIcon = if (value.isNotEmpty()) { { SearchFieldClearButton(onClear) } } else null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { searchFieldAction(onSearch, focusManager) }),
        textStyle = fieldStyle,
        colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent),
    )
}
