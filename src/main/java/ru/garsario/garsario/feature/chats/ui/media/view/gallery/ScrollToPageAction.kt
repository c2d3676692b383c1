/*
 * Suspend function object that animates pager to the fixed page; the CoroutineScope argument it
 * receives is ignored.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

private class ScrollToPageAction(
    private val pager: PagerState,
    private val page: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(page)
    }
}
