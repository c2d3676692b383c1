/*
 * Animates the pager one page forward from the given page index.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToNextPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page + 1)
}
