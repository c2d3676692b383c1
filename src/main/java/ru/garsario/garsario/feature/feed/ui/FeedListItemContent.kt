/*
 * Draws one feed row by index as a PostCard whose action callbacks are bound to that row's
 * PostItem. The bound lambdas are remembered per outer callback and item, so recomposition keeps
 * the same instances until either one changes.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Содержимое элемента ленты: карточка поста, колбэки которой запоминаются
 * по колбэку и самому элементу.
 */
class FeedListItemContent(
    private val items: List<PostItem>,
    private val onLike: (PostItem) -> Unit,
    private val onComments: (PostItem) -> Unit,
    private val onDelete: (PostItem) -> Unit,
    private val onOpenPhoto: (PostItem, Int) -> Unit,
    private val onReport: (PostItem) -> Unit,
    private val visiblePostIds: State<Set<Any?>>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; outside that range the lookup throws.
        val item = items[index]
        // Reading visiblePostIds.value here makes the row recompose when the set changes, and time
        // updates run only while this post's id is in it.
        PostCard(
            item = item,
            onLike = remember(onLike, item) { { onLike(item) } },
            onComments = remember(onComments, item) { { onComments(item) } },
            onDelete = remember(onDelete, item) { { onDelete(item) } },
            onOpenPhoto = remember(onOpenPhoto, item) { { onOpenPhoto(item, it) } },
            onReport = remember(onReport, item) { { onReport(item) } },
            timeUpdatesEnabled = item.post.id in visiblePostIds.value,
        )
    }
}
