/*
 * Animates the pager forward one page; on the last page, coerceAtMost keeps the target there.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceAtMost

private suspend fun scrollToNextPage(pager: PagerState) {
    pager.animateScrollToPage((pager.currentPage + 1).coerceAtMost(pager.pageCount - 1))
}
