/*
 * Wraps the view model's loadMore request as a no-argument callback object.
 */
package ru.garsario.garsario.feature.feed.ui

private class LoadMoreAction(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
