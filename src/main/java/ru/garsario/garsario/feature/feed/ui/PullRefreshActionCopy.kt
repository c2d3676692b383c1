/*
 * Like PullRefreshAction, a no-argument callback that calls the view model's pullRefresh.
 */
package ru.garsario.garsario.feature.feed.ui

internal class PullRefreshActionCopy(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.pullRefresh()
    }
}
