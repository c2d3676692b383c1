/*
 * Adapts the view model's retry call to a plain () -> Unit callback.
 */
package ru.garsario.garsario.feature.moderation.ui

/** "Повторить" — `viewModel.retry()`. */
internal class RetryAction(private val viewModel: AdminModerationViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
