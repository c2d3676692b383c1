/*
 * A callable wrapper that forwards each call to the view model's refresh.
 */
package ru.garsario.garsario.feature.admin.ui

internal class AdminRefreshAction(private val viewModel: AdminViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
