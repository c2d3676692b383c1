/*
 * Adapts CreateEventViewModel to a (String) -> Unit callback that forwards each title edit to
 * setTitle.
 */
package ru.garsario.garsario.feature.events.ui

/** Передаёт заголовок в [CreateEventViewModel.setTitle]. */
internal class CreateEventTitleSetter(
    private val viewModel: CreateEventViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setTitle(value)
}
