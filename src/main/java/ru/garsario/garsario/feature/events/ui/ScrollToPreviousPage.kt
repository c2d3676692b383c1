/*
 * Animates the pager one page back from the given page index.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page - 1)
}
