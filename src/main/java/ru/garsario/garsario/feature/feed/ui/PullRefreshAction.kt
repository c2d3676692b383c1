/*
 * Adapts the view model's pullRefresh into a plain no-argument callback for UI handlers.
 */
package ru.garsario.garsario.feature.feed.ui

internal class PullRefreshAction(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.pullRefresh()
    }
}
