/*
 * Builds the message search screen. The entry composable gets a MessageSearchViewModel from Koin,
 * collects its state and passes that state with the view model's handlers to a stateless content
 * composable. The content draws a top bar with a back arrow, the search field and a clear button.
 * Below the bar it shows an error view, an empty view, or the result list with pagination. Typing,
 * clearing, searching and loading more all go back to the view model through callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextField

/** Экран поиска сообщений: шапка-тулбар с полем поиска + список результатов.  */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MessageSearchScreen(chatId: Long?, onBack: () -> Unit, onOpenChat: (String) -> Unit, isMediaSearch: Boolean = false) {
    // parametersOf is positional, so the order chatId, null, isMediaSearch matters. A null chatId
    // means the search is not tied to one chat.
    val vm: MessageSearchViewModel = koinViewModel(parameters = { parametersOf(chatId, null, isMediaSearch) })
    // collectAsState recomposes the screen on each new state emission.
    val state by vm.state.collectAsState()
    // inChat comes only from chatId. For example, chatId = 42 selects the chat_search_in hint, and
    // null selects chats_search_side.
    MessageSearchContent(
        state = state,
        inChat = chatId != null,
        chatTitle = state.chatName,
        onBack = onBack,
        onInput = vm::onInputChange,
        onClear = vm::onClearInput,
        onSearchNow = vm::searchNow,
        onLoadMore = vm::loadNextPage,
        onOpen = { hit -> onOpenChat(hit.chatId) },
    )
}

/**
 * Holds no state of its own. Every user action goes out through the callbacks, so it can be
 * previewed with a fixed MessageSearchUiState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MessageSearchContent(
    state: MessageSearchUiState,
    inChat: Boolean,
    chatTitle: String,
    onBack: () -> Unit,
    onInput: (String) -> Unit,
    onClear: () -> Unit,
    onSearchNow: () -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
) {
    // Высота строки поля ввода в dp — по ней считается высота шапки, чтобы кнопки
    // стояли по центру области контента.
    val fieldLineHeight = with(LocalDensity.current) { searchFieldStyle().lineHeight.toDp() }
    // The header content height is three field line heights. For example, a 20dp line gives a 60dp
    // row, and the 48dp buttons are centered inside it.
    Scaffold(topBar = {
        val headerContentHeight = fieldLineHeight * 3
        // «Назад» — стрелка влево. Кнопки в Row высотой с область контента — так они по центру.
        TopAppBar(navigationIcon = { Row(Modifier.height(headerContentHeight), verticalAlignment = Alignment.CenterVertically) {
            // Back and the clear button in the actions slot work only while dialogState is IDLE.
            // The clear button inside the field has no such check.
            ArrowLeft(onClick = onBack, modifier = Modifier.size(48.dp), enabled = state.dialogState == MessageSearchDialogState.IDLE)
        } }, title = {
            SearchField(value = state.searchString, hint = if (inChat) stringResource(Res.string.chat_search_in) else stringResource(Res.string.chats_search_side), onValueChange = onInput, onClear = onClear, onSearch = onSearchNow)
        }, actions = { Row(Modifier.height(headerContentHeight), verticalAlignment = Alignment.CenterVertically) {
            // X — в иконочном квадрате 48dp, как «←» слева.
            if (state.searchString.isNotEmpty()) ClearButton(onClick = onClear, modifier = Modifier.size(48.dp), enabled = state.dialogState == MessageSearchDialogState.IDLE)
        } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.colors.bg))
    }) { padding -> Box(Modifier.fillMaxSize().padding(padding)) {
        // The branches are checked in order. A non-null error replaces the list even when results
        // exist. No results without an error shows EmptyState.
        when {
            // Retry runs the same immediate search as the keyboard's Search action.
            state.error != null -> ErrorState(state.error, onRetry = onSearchNow)
            state.results.isEmpty() -> EmptyState(state, inChat, chatTitle)
            else -> SearchList(state, onLoadMore, onOpen)
        }
        // This comes after the when-block, so it is drawn above the content in the same Box. It
        // appears only once there are results, and the loading flag is passed to it.
        if (state.results.isNotEmpty()) MessagePagination(isLoading = state.isLoading, onLoadMore = onLoadMore)
    } }
}

@Composable
private fun SearchField(value: String, hint: String, onValueChange: (String) -> Unit, onClear: () -> Unit, onSearch: () -> Unit) {
    // remember keeps one FocusRequester across recompositions, so the modifier and the effect
    // below refer to the same one.
    val focus = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    // Пока поиск пуст — фокус в поле с любого входа. Непустое значение — без авто-фокуса.
    LaunchedEffect(Unit) { if (value.isEmpty()) focus.requestFocus() }
    // Однострочное поле; «×» очистки — внутри поля справа.
    val fieldStyle = searchFieldStyle()
    // Both container colors are transparent, so the top bar's background shows through. Pressing
    // Search on the keyboard runs onSearch and then clears focus. The LaunchedEffect has the key
    // Unit, so it runs once when the field enters composition, and it only sees the value from
    // that moment.
    TextField(value = value, onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(end = 12.dp).focusRequester(focus),
        placeholder = { Text(hint, color = AppTheme.colors.textSecondary, style = fieldStyle) }, singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        // Пока непусто — внутри поля кнопка «×»; пусто — без неё.
        trailingIcon = if (value.isNotEmpty()) {{ ClearButton(onClick = onClear) }} else null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch(); fm.clearFocus() }),
        textStyle = fieldStyle, colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent))
}
