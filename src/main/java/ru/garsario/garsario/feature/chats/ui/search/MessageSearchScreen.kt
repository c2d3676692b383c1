/*
 * Builds the message search screen: MessageSearchScreen reads state from MessageSearchViewModel
 * and forwards its actions, and MessageSearchContent lays out the top bar, a submit button and the
 * body. The body depends on what searchBody returns for the current state: a centred message
 * (hint, searching, nothing found, failure with retry) or the paged hit list. The hit list asks
 * the view model for more hits as the user scrolls near the end and shows a spinner footer while
 * state.nextBefore is non-null. Each hit row shows sender, time, an optional chat line and a
 * snippet in which parts matching the query are highlighted.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.time.Instant
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.chats.ui.list.avatarNameParts
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold

/**
 * Font sizes shared by the search field, hit rows and the centred status messages.
 */
private val InputSize = 20.sp
private val NameSize = 18.sp
private val SnippetSize = 17.sp
private val ChatLineSize = 15.sp
private val StampSize = 14.sp
private val MessageTitleSize = 21.sp
private val MessageTextSize = 17.sp
private const val LOAD_MORE_AHEAD = 4

/**
 * Entry point for the navigation graph; gets the screen's view model and turns its methods into
 * the callbacks MessageSearchContent expects.
 */
@Composable
fun MessageSearchScreen(nav: NavHostController) {
    // The in-chat mode, the chat title and every action come from this one instance.
    val vm = xionViewModel<MessageSearchViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()

    // Each callback is wrapped in remember keyed on nav or vm, so the same lambda instance is
    // passed on every recomposition until those objects change.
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
    // Line height of the search field text, converted to dp, so the top bar can size itself from
    // the same style the field uses.
    val fieldLine = with(LocalDensity.current) { searchFieldStyle().lineHeight.toDp() }
    Scaffold(
        topBar = { MessageSearchTopBar(fieldLine, state, inChat, onInput, onClear, onSearchNow, onBack) },
        floatingActionButton = {
            if (state.input.trim().length >= MIN_QUERY_LENGTH && !state.loading && state.input.trim() != state.query) {
                // The button appears only when the trimmed input is at least MIN_QUERY_LENGTH
                // long, no search is running and the trimmed input differs from the query already
                // searched. For example, input " кот " with query "кот" hides it, because that
                // text was already searched.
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
    // The field keeps its own focus requester so it can take focus once on entry and lose it after
    // a keyboard search.
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Runs once when the field enters composition; focus is requested only for an empty value, so
    // coming back with text already typed does not raise the keyboard.
    LaunchedEffect(Unit) { if (value.isEmpty()) focus.requestFocus() }
    val fieldStyle = searchFieldStyle()
    // trailingIcon is null for an empty value, so the clear button exists only once there is text;
    // the keyboard shows a Search key that goes through searchFieldAction.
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

/**
 * One style for the typed text, the placeholder and the top bar's line-height measure, so the
 * three stay the same size.
 */
@Composable
internal fun searchFieldStyle(): TextStyle =
    MaterialTheme.typography.bodyLarge.copy(fontSize = InputSize)

/**
 * Paged list of hits; it relies on the parent to show it only in the results state and calls
 * onLoadMore from scroll position rather than from user action.
 */
@Composable
internal fun HitList(
    state: MessageSearchUiState,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
) {
    // The list state is read inside derivedStateOf, so nearEnd changes only when the boolean
    // result changes, not on every scroll pixel.
    val listState = rememberLazyListState()
    // Asks for more hits once the last visible item is within 4 of the end;
    // the check runs again whenever the hit count or the paging cursor changes.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            // With 20 items in the layout (the footer included) and index 16 as the last visible
            // one, 16 >= 20 - 4 holds and more hits are requested; with no visible items, last is
            // -1 and the check is true only while the total count is at most 3.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= info.totalItemsCount - 4
        }
    }
    // If a page arrives and the list is still near its end, the new size restarts this effect and
    // onLoadMore is called again, so loading goes on until the end is out of reach or nextBefore
    // stops changing.
    LaunchedEffect(nearEnd, state.items.size, state.nextBefore) {
        if (nearEnd) {
            onLoadMore()
        }
    }
    // All rows compare their times with one instant taken when the items list changes, so stamps
    // in one list do not drift apart while it recomposes.
    val now = remember(state.items) { Instant.now() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Rows and the optional spinner footer are added by hitListItems.
        hitListItems(state, now, onOpen)
    }
}


/** One hit row: sender avatar, bold name, time; then the "chat name" line with a
 *  people icon (groups for chats, person for direct); then the message snippet. */
@Composable
internal fun HitRow(hit: MessageSearchHit, query: String, now: Instant, onClick: () -> Unit) {
    // The sender name is split by avatarNameParts into the last-name and first-name parts the
    // avatar takes for its initials.
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    val (lastName, firstName) = avatarNameParts(hit.senderName)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Without a senderId the avatar stands for an unknown identity rather than a user.
        UserAvatar(
            url = hit.senderAvatarUrl,
            firstName = firstName,
            lastName = lastName,
            size = 52.dp,
            userId = hit.senderId,
            nonUserReason = AvatarNonUserReason.UnknownIdentity,
        )
        // The text column takes all width left after the 52dp avatar and this gap.
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Name and time are aligned by baseline, so the 18sp name and 14sp stamp sit on one
            // text line despite their different sizes; the name takes the remaining width and is
            // cut with an ellipsis, and the stamp keeps its full width.
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    senderLabel(hit),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = NameSize),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).alignByBaseline(),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    HumanDate.chatListStamp(hit.createdAt, now),
                    color = dim,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = StampSize),
                    modifier = Modifier.alignByBaseline(),
                )
            }
            // The chat line appears only when hit.showsChatLine is true; any chatType other than
            // "direct" gets the groups icon.
            if (hit.showsChatLine) {
                Row(
                    Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (hit.chatType == "direct") XionIcons.personOutline
                        else XionIcons.groupsOutlined,
                        contentDescription = null,
                        tint = dim,
                        modifier = Modifier.size(17.dp),
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        hit.chatTitleOrDefault,
                        color = dim,
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = ChatLineSize),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The snippet gets the query the list was searched with, not the text currently typed,
            // so highlighting matches the hits shown.
            Spacer(Modifier.height(6.dp))
            Snippet(hit.text, query)
        }
    }
}

/** Сниппет — текст сообщения (не более трёх строк); находки подсвечены. */
@Composable
internal fun Snippet(text: String?, query: String) {
    val cs = MaterialTheme.colorScheme
    // Line height is 1.3 times the 17sp font size, about 22.1sp, so the three snippet lines have
    // fixed spacing.
    val base = MaterialTheme.typography.bodyLarge.copy(
        fontSize = SnippetSize,
        lineHeight = SnippetSize * 1.3f,
    )
    val full = text.orEmpty()
    // Null, empty or whitespace-only text is shown as the italic "Вложение" label and nothing is
    // highlighted.
    if (full.isBlank()) {
        Text("Вложение", style = base, fontStyle = FontStyle.Italic)
        return
    }
    val hitStyle = SpanStyle(
        color = cs.onPrimaryContainer,
        fontWeight = FontWeight.Bold,
        background = cs.primaryContainer,
    )
    // Подсветка каждого совпадения с запросом в полном тексте.
    val annotated = remember(full, query, hitStyle) {
        // The annotated string is rebuilt only when the text, the query or the highlight colours
        // change.
        highlighted(full, query, hitStyle)
    }
    // Не более трёх строк; длинный текст обрезается многоточием.
    Text(
        text = annotated,
        style = base,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Appends the parts from snippetParts in their order; parts with match set get hitStyle, all
 * others are plain.
 */
private fun highlighted(full: String, query: String, hitStyle: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        for (p in snippetParts(full, query)) {
            if (p.match) {
                withStyle(hitStyle) { append(p.text) }
            } else {
                append(p.text)
            }
        }
    }

/**
 * Full-size centred status block used for every non-list body: an icon or a spinner, a bold title,
 * a dimmed text and an optional action below.
 */
@Composable
internal fun SearchMessage(
    icon: ImageVector,
    title: String,
    text: String,
    action: @Composable (() -> Unit)? = null,
    showSpinner: Boolean = false
) {
    val scheme = MaterialTheme.colorScheme

    // The inner column scrolls, so on a short screen or with the keyboard open the text and action
    // stay reachable instead of being clipped.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With showSpinner the progress indicator takes the icon's place; the icon parameter
            // is then not drawn.
            if (showSpinner)
                CircularProgressIndicator(Modifier.padding(bottom = 20.dp))
            else
                Icon(
                    icon, null, Modifier.size(64.dp),
                    scheme.primary.copy(0.45f),
                )

            Spacer(Modifier.height(16.dp))

            Text(
                title,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = MessageTitleSize),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = MessageTextSize,
                    lineHeight = MessageTextSize * 1.35f
                ),
                textAlign = TextAlign.Center
            )

            // The 24dp gap is added only together with an action, so blocks without one end right
            // after the text.
            if (action != null) {
                Spacer(Modifier.height(24.dp))
                action()
            }
        }
    }
}


/**
 * Содержимое экрана поиска сообщений: при поиске внутри чата сверху строка с названием чата,
 * ниже тело, которое зависит от состояния поиска.
 */
@Composable
internal fun MessageSearchContentBody(
    inChat: Boolean,
    chatTitle: String?,
    state: MessageSearchUiState,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
    onSearchNow: () -> Unit,
    padding: PaddingValues,
) {
    // The scaffold padding is applied and then consumed, so imePadding adds only the part of the
    // keyboard inset not already covered by that padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The banner names the chat being searched and falls back to "этот чат" when the title is
        // null.
        if (inChat) {
            Text(
                text = "Ищем только в чате «${chatTitle ?: "этот чат"}»",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = ChatLineSize),
            )
        }
        // Тело экрана — одно на все состояния.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // searchBody decides which of the five bodies is shown; the Box takes all height left
            // under the banner.
            when (val body = searchBody(state)) {
                SearchBody.Hint -> SearchMessage(
                    icon = XionIcons.search,
                    title = "Поиск по сообщениям",
                    text = "Напишите слово, которое было в переписке.\n" +
                        "Нужно не меньше двух букв.",
                )
                // This body shows the spinner instead of the hourglass icon.
                SearchBody.Searching -> SearchMessage(
                    icon = XionIcons.hourglassTop,
                    title = "Ищем…",
                    text = "Это займёт пару секунд",
                    showSpinner = true,
                )
                is SearchBody.NothingFound -> SearchMessage(
                    icon = XionIcons.sentimentDissatisfied,
                    title = "Ничего не нашли",
                    text = "По запросу «${body.query}» сообщений нет.\n" +
                        "Попробуйте другое слово.",
                )
                is SearchBody.Failed -> SearchMessage(
                    icon = XionIcons.wifiOff,
                    title = "Поиск не получился",
                    text = body.text,
                    action = { TextButton(onClick = onSearchNow) { Text("Повторить") } },
                )
                // Only this branch builds the list, so its paging effect runs only while results
                // are shown.
                SearchBody.Results -> HitList(
                    state = state,
                    onLoadMore = onLoadMore,
                    onOpen = onOpen,
                )
            }
        }
    }
}

/**
 * A 52dp button inside the field that calls onClear; the icon has no content description.
 */
@Composable
internal fun SearchFieldClearButton(onClear: () -> Unit) {
    IconButton(onClick = onClear, modifier = Modifier.size(52.dp)) {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = null
        )
    }
}

// Runs the search and hides the keyboard.
internal fun KeyboardActionScope.searchFieldAction(onSearch: () -> Unit, focusManager: FocusManager) {
    // The search is started before focus is cleared, and clearing focus hides the keyboard.
    onSearch()
    focusManager.clearFocus()
}

/**
 * Placeholder uses the field's own text style so the hint and typed text match in size; a long
 * hint is cut to one line.
 */
@Composable
internal fun SearchFieldHint(hint: String, big: TextStyle) {
    Text(
        text = hint,
        style = big,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Adds one row per hit and, while more pages exist, a footer; the footer counts in the total item
 * count that HitList compares against.
 */
internal fun LazyListScope.hitListItems(
    state: MessageSearchUiState,
    now: Instant,
    onOpen: (MessageSearchHit) -> Unit
) {
    // Rows are keyed by item.id, so a LazyColumn requires the ids to be unique; duplicate ids make
    // it throw.
    itemsIndexed(state.items, key = { _, item -> item.id }) { _, item ->
        HitRow(hit = item, query = state.query, now = now, onClick = { onOpen(item) })
    }
    // Footer shown while older results can still be loaded.
    if (state.nextBefore != null) {
        // The footer has a fixed key and shows only a spinner; loading itself is triggered by
        // HitList's effect, not by this item.
        item(key = "more") {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
    }
}

/**
 * Renders the full screen with fixed data for previews: a searched state with the given hits and
 * callbacks that do nothing.
 */
@Composable
internal fun MessageSearchPreviewContent(hits: List<MessageSearchHit>) {
    // searched is true and items come from the caller, so searchBody can pick the results or
    // nothing-found body from these hits.
    val state = MessageSearchUiState(
        query = "\u0413\u0443\u0442\u0438\u0430\u0442\u0438\u043a\u0430\u0443",
        items = hits,
        searched = true
    )
    MessageSearchContent(
        state = state,
        inChat = false,
        chatTitle = null,
        onBack = {},
        onInput = {},
        onClear = {},
        onSearchNow = {},
        onLoadMore = {},
        onOpen = {}
    )
}
