/*
 * Draws a full-height modal bottom sheet for global search from two read-only inputs.
 * GlobalSearchState carries the query, the category, message hits with a paging cursor, loading
 * and error flags, and recent searches. ChatsListUiState carries personal chats, the users and
 * channels found by the list's own search, its progress flag and its error. The sheet keeps no
 * state beyond scroll positions: every tap or keystroke leaves through a callback, and the sheet
 * changes only when the caller passes new state back. Inside one scrolling column it shows either
 * recent searches or grouped results with paging, then any error with a retry button, then a
 * bottom spacer; the private helpers draw section titles and the chat, person and message rows.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatSummary
import androidx.compose.material3.ListItem
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchHit
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Callers own both state objects and must feed the effect of each callback back in. onPerson
 * receives only the user id, while onChat receives the whole ChatSummary, and onMessage receives
 * the MessageSearchHit taken from each result rather than the result itself. onMore and onRetry
 * carry no arguments, so the caller decides which cursor to load and which request to repeat.
 */
@Composable
fun GlobalSearchSheet(
    state: GlobalSearchState,
    list: ChatsListUiState,
    onDismiss: () -> Unit,
    onQuery: (String) -> Unit,
    onCategory: (SearchCategory) -> Unit,
    onRecent: (RecentSearch) -> Unit,
    onClearRecent: () -> Unit,
    onRetry: () -> Unit,
    onMore: () -> Unit,
    onChat: (ChatSummary) -> Unit,
    onPerson: (String) -> Unit,
    onMessage: (MessageSearchHit) -> Unit,
) {
    // With skipPartiallyExpanded the sheet opens straight to full height, with no half-open stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The 760 dp cap bounds the sheet height. The LazyColumn weight with fill = false lets
        // short results shrink the sheet and long ones scroll inside the cap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 760.dp)
                .padding(horizontal = 16.dp),
        ) {
            // The field takes weight(1f), so it fills whatever width the fixed 48 dp close button
            // leaves.
            Row {
                // The field is controlled: it shows state.query, so typed text appears only after
                // onQuery updates the state and the sheet recomposes with it.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = onQuery,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Поиск") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = {
                        if (state.query.isNotEmpty()) {
                            // Clearing goes through onQuery with an empty string, the same path as
                            // typing.
                            IconButton(onClick = { onQuery("") }) {
                                // The clear icon reuses the Close glyph but has its own
                                // description, so accessibility services can tell it apart from
                                // the dismiss button beside it.
                                Icon(Icons.Filled.Close, contentDescription = "Очистить")
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(28.dp),
                )
                // This button calls the same onDismiss that the sheet receives for a swipe down or
                // a tap outside, so every way of closing goes through one handler.
                IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = "Закрыть")
                }
            }
            // The chip row scrolls sideways, so adding categories lengthens the row instead of
            // wrapping it onto a second line.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips follow the enum's declaration order.
                SearchCategory.entries.forEach { category ->
                    FilterChip(
                        selected = state.category == category,
                        onClick = { onCategory(category) },
                        label = { Text(category.label) },
                    )
                }
            }
            // At most one of the two notices shows, because categoryGap suppresses the
            // pending-backend notice.
            if (!state.backendConfirmed && !state.categoryGap) {
                // This notice shows only while backendConfirmed is false and categoryGap is false,
                // and it disappears once the state confirms the backend.
                Text(
                    "Серверный поиск по категориям ожидает включения. Можно проверить доступность повторным запросом.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (state.categoryGap) {
                // This notice depends on categoryGap alone, whether or not the backend is
                // confirmed.
                Text(
                    "Категории ожидают серверного обновления. Текстовый поиск доступен.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The bar covers both the message search in state and the list's global search, so it
            // stays visible until both finish.
            if (state.loading || list.searchingGlobal) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Item order inside the list is fixed: the recent view or the results, then
            // state.error with its retry button, then the bottom spacer.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Recent searches show only for a blank query under All. Any other category shows
                // results even with an empty query.
                if (state.query.isBlank() && state.category == SearchCategory.All) {
                    item {
                        // The header puts the title on the left and the clear button on the right.
                        // The button is disabled for an empty list, so onClearRecent fires only
                        // when there is something to clear.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text("Недавние поиски", modifier = Modifier.padding(vertical = 16.dp))
                            TextButton(
                                onClick = onClearRecent,
                                enabled = state.recent.isNotEmpty(),
                            ) { Text("Очистить") }
                        }
                    }
                    // An empty history gets a hint line in place of the row of tiles.
                    if (state.recent.isEmpty()) {
                        item {
                            Text(
                                "Ваши будущие поиски появятся здесь.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        // All recent entries live in one item that holds a nested LazyRow, so the
                        // history scrolls sideways inside the vertically scrolling sheet.
                        item {
                            LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Keys join category and query, so recent entries must be unique
                                // per category and query pair; a LazyRow rejects duplicate keys.
                                items(state.recent, key = { "${it.category}:${it.query}" }) { recent ->
                                    Column(
                                        modifier = Modifier
                                            .width(92.dp)
                                            .clickable { onRecent(recent) }
                                            .padding(4.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // Each tile is a 72 dp circle in the primary colour with a
                                        // search glyph, inside a 92 dp wide clickable column, and
                                        // the whole column, label included, calls onRecent.
                                        Box(
                                            modifier = Modifier
                                                .size(72.dp)
                                                .background(MaterialTheme.colorScheme.primary, CircleShape),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            Icon(Icons.Filled.Search, contentDescription = null, tint = Color.White)
                                        }
                                        Spacer(Modifier.height(4.dp))
                                        // The label shows only the query, not its category,
                                        // centred and cut to two lines with an ellipsis.
                                        Text(
                                            recent.query,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Chats, users, channels and the global error appear only under the All
                    // category. Message hits below appear in every category.
                    if (state.category == SearchCategory.All) {
                        // Only personal chats are filtered locally, by trimmed title and ignoring
                        // case. The query is never blank here, so a chat with a null title never
                        // matches.
                        val matchingChats = list.personal.filter {
                            (it.title ?: "").contains(state.query.trim(), ignoreCase = true)
                        }
                        // Each section title is emitted only for a non-empty list, so an empty
                        // group leaves no heading behind. For example, the query "  Ann " is
                        // trimmed to "Ann" and matches a chat titled "anna", which then brings up
                        // the Чаты heading.
                        if (matchingChats.isNotEmpty()) item { SearchSection("Чаты") }
                        // The section prefixes keep keys unique across the whole LazyColumn when a
                        // chat, person, channel and message share an id.
                        items(matchingChats, key = { "chat:" + it.id }) { chat ->
                            ChatSearchRow(chat) { onChat(chat) }
                        }
                        // Users and channels are shown as the list state delivers them, with no
                        // local filtering against the query.
                        if (list.foundUsers.isNotEmpty()) item { SearchSection("Пользователи") }
                        items(list.foundUsers, key = { "person:" + it.id }) { person ->
                            PersonRow(person) { onPerson(person.id) }
                        }
                        if (list.foundChannels.isNotEmpty()) item { SearchSection("Каналы и группы") }
                        // Channels reuse ChatSearchRow and onChat, so opening one takes the same
                        // path as opening a personal chat.
                        items(list.foundChannels, key = { "channel:" + it.id }) { chat ->
                            ChatSearchRow(chat) { onChat(chat) }
                        }
                        // The list's error is plain text with no retry button here; only
                        // state.error further down gets one.
                        list.globalError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                    }
                    if (state.items.isNotEmpty()) item { SearchSection("Сообщения") }
                    // Keys use the inner message id, so two results for the same message would
                    // collide and the list would reject them.
                    items(state.items, key = { "message:" + it.message.id }) { hit ->
                        MessageSearchRow(hit, onMessage)
                    }
                    // The incomplete-scan notice sits after the hits and before the paging button,
                    // whether or not any hit was found.
                    if (state.scanIncomplete) {
                        item {
                            Text(
                                "Поиск просканировал ограниченный объём локальной истории. Продолжите, чтобы проверить следующий батч.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The empty-result text needs a finished search with no hits, no cursor left
                    // to page, no load in flight and no error. Otherwise it could flash while a
                    // batch is still loading or beside an error.
                    if (state.searched && state.items.isEmpty() && state.cursor == null &&
                        !state.loading && state.error == null
                    ) {
                        // Example: searched is true, items is empty, cursor is null, loading is
                        // false and error is null, so this line shows. A non-null cursor alone
                        // suppresses it, and the paging button shows instead.
                        item { Text("Ничего не найдено") }
                    }
                    // The paging button appears whenever a cursor remains, even with no hits yet.
                    // Example: no items with scanIncomplete true gives Продолжить поиск, while
                    // five items with scanIncomplete false gives Показать ещё.
                    if (state.cursor != null) {
                        item {
                            // The button is disabled while loading, so a second tap cannot request
                            // the same cursor twice.
                            TextButton(onClick = onMore, enabled = !state.loading) {
                                // The label is "Показать ещё" only when there are hits and the
                                // last scan covered its whole batch. Otherwise it offers to
                                // continue scanning.
                                Text(if (state.items.isNotEmpty() && !state.scanIncomplete) "Показать ещё" else "Продолжить поиск")
                            }
                        }
                    }
                }
                // The error and retry sit outside the query branch, so they also show over the
                // recent-searches view.
                state.error?.let {
                    // The error text and its retry button form one item, so they appear and
                    // disappear together whenever state.error changes.
                    item { Column { Text(it, color = MaterialTheme.colorScheme.error); TextButton(onClick = onRetry) { Text("Повторить") } } }
                }
                // navigationBarsPadding on the last item lets the final row scroll clear of the
                // system navigation bar.
                item { Spacer(Modifier.navigationBarsPadding().height(16.dp)) }
            }
        }
    }
}

/**
 * Section headings are plain titleSmall text with 12 dp above and below, and they are added as
 * unkeyed items.
 */
@Composable
private fun SearchSection(title: String) =
    Text(
        title,
        modifier = Modifier.padding(vertical = 12.dp),
        style = MaterialTheme.typography.titleSmall,
    )

/** A found chat: its title, and the member count of a group. */
@Composable
private fun ChatSearchRow(chat: ChatSummary, onClick: () -> Unit) =
    ListItem(
        headlineContent = { Text(chatDisplayTitle(chat), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = if (!chat.isDirect && chat.membersCount > 0) {
            { Text("Участников: ${chat.membersCount}", maxLines = 1) }
        } else null,
        leadingContent = { UserAvatar(chat.avatarUrl, chatDisplayTitle(chat), 40.dp, userId = chat.peerId) },
    )

/** A found person: the name and the login. */
@Composable
private fun PersonRow(user: UserPick, onClick: () -> Unit) =
    ListItem(
        headlineContent = { Text(user.fullName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = { Text(user.loginLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = { UserAvatar(user.avatarUrl, user.fullName, 40.dp, userId = user.id) },
    )

/** A found message: the chat, the author and two lines of the text. */
@Composable
private fun MessageSearchRow(result: GlobalHit, onMessage: (MessageSearchHit) -> Unit) {
    // The row unwraps GlobalHit and reads only its message; that inner hit is also what onMessage
    // receives.
    val hit = result.message
    // A null chat title or text becomes an empty line through orEmpty, so the row still renders
    // with its author and avatar.
    ListItem(
        headlineContent = { Text(hit.chatTitle.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable { onMessage(hit) },
        supportingContent = {
            Column {
                // The sender name is a single muted labelMedium line above the message text.
                Text(
                    hit.senderName,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The message body gets two lines, while the chat title and sender name are held
                // to one.
                Text(hit.text.orEmpty(), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        },
        leadingContent = { UserAvatar(hit.senderAvatarUrl, hit.senderName, 40.dp, userId = hit.senderId) },
    )
}
