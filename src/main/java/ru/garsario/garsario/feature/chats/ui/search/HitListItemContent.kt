/*
 * Renders one row of the message-search result list as a Compose item lambda: it looks up the hit
 * by index, hands the current query and `now` to HitRow, and draws an indented divider unless this
 * row is last and nothing more can load. `now` must be set before any row composes, or the `!!`
 * throws.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant

// Содержимое строки списка результатов поиска: строка совпадения и разделитель под ней.
internal class HitListItemContent(
    private val items: List<MessageSearchHit>,
    private val state: MessageSearchUiState,
    private val now: Instant?,
    private val onOpen: (MessageSearchHit) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val hit = items[index]
        val query = state.query
        val instant = now!!
        // Keyed on onOpen and hit, so HitRow receives the same click lambda across recompositions
        // until either changes.
        val onOpenHit: () -> Unit = remember(onOpen, hit) { { onOpen(hit) } }
        HitRow(hit, query, instant, onOpenHit)
        // Разделитель между строками; после последней, если дальше грузить нечего
        // ([state.nextBefore] == null), не рисуем.
        if (index < state.items.lastIndex || state.nextBefore != null) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 82.dp),
            )
        }
    }
}
