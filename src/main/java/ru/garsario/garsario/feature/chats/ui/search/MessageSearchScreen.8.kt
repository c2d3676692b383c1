package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.garsario.garsario.ui.motion.IconButton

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
    // The search starts before focus is cleared, so it does not depend on the keyboard closing.
    onSearch()
    focusManager.clearFocus()
}

@Composable
internal fun SearchFieldHint(hint: String, big: TextStyle) {
    // A long hint is cut to one line with an ellipsis rather than wrapping.
    Text(
        text = hint,
        style = big,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

internal fun LazyListScope.hitListItems(
    state: MessageSearchUiState,
    now: Instant,
    onOpen: (MessageSearchHit) -> Unit
) {
    // Keys must be unique across the list, since Compose throws on a duplicate key. Keying by id
    // keeps each row's state tied to its hit when pages are added.
    itemsIndexed(state.items, key = { _, item -> item.id }) { _, item ->
        HitRow(hit = item, query = state.query, now = now, onClick = { onOpen(item) })
    }
    // Footer shown while older results can still be loaded.
    if (state.nextBefore != null) {
        // This footer key shares the list's key space, so it must differ from every hit id.
        item(key = "more") {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
    }
}

@Composable
internal fun MessageSearchPreviewContent(hits: List<MessageSearchHit>) {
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
