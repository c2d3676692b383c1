/*
 * Adapts CreateEventViewModel to a no-argument callback, and each invocation submits the form.
 */
package ru.garsario.garsario.feature.events.ui

/** Отправляет форму через [CreateEventViewModel.submit]. */
internal class CreateEventSubmitAction(
    private val viewModel: CreateEventViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
