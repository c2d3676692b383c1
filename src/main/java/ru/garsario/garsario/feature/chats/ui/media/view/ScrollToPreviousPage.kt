/*
 * Animates the pager back one page; on page zero, coerceAtLeast keeps the target at zero.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceAtLeast

private suspend fun scrollToPreviousPage(pager: PagerState) {
    pager.animateScrollToPage((pager.currentPage - 1).coerceAtLeast(0))
}
