/*
 * Forwards each query string unchanged to the view model's setQuery.
 */
package ru.garsario.garsario.feature.admin.ui

internal class AdminSetQueryAction(private val viewModel: AdminViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setQuery(query)
}
