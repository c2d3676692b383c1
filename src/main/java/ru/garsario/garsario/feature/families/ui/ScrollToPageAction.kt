/*
 * Suspend action that animates the given PagerState to the page fixed at construction. It returns
 * only after animateScrollToPage finishes.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToPageAction(
    private val pager: PagerState,
    private val page: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(page)
    }
}
