package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the page animation completes or is cancelled.
 */
private suspend fun scrollToNextPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
