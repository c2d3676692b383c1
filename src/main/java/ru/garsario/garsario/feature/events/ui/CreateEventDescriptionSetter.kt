/*
 * Wraps CreateEventViewModel as a (String) -> Unit callback that forwards each description edit to
 * setDescription.
 */
package ru.garsario.garsario.feature.events.ui

/** Передаёт описание в [CreateEventViewModel.setDescription]. */
internal class CreateEventDescriptionSetter(
    private val viewModel: CreateEventViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setDescription(value)
}
