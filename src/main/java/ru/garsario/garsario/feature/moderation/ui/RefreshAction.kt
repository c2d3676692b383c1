/*
 * Adapts the view model's refresh call to a plain () -> Unit callback.
 */
package ru.garsario.garsario.feature.moderation.ui

/** `refresh` как `() -> Unit`. */
internal class RefreshAction(private val viewModel: AdminModerationViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
