package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

private val InputSize = 20.sp

@Composable
internal fun searchFieldStyle(): TextStyle =
    MaterialTheme.typography.bodyLarge.copy(fontSize = InputSize)

@Composable
internal fun HitList(
    state: MessageSearchUiState,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
) {
    val listState = rememberLazyListState()
    // Asks for more hits once the last visible item is within 4 of the end;
    // the check runs again whenever the hit count or the paging cursor changes.
    val nearEnd by remember {
        // Recomposes only when the boolean flips, not on every scroll offset change.
        derivedStateOf {
            val info = listState.layoutInfo
            // With nothing visible the index is -1, so an empty list counts as near the end (-1 >=
            // 0 - 4) and asks for the first page.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= info.totalItemsCount - 4
        }
    }
    LaunchedEffect(nearEnd, state.items.size, state.nextBefore) {
        if (nearEnd) {
            onLoadMore()
        }
    }
    // All hits in one list are measured against the same instant, taken again only when the hit
    // list changes.
    val now = remember(state.items) { Instant.now() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        hitListItems(state, now, onOpen)
    }
}
