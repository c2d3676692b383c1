/*
 * Adapts CreateEventViewModel to a (String) -> Unit callback, so each location edit reaches
 * setLocation.
 */
package ru.garsario.garsario.feature.events.ui

/** Передаёт место в [CreateEventViewModel.setLocation]. */
internal class CreateEventLocationSetter(
    private val viewModel: CreateEventViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setLocation(value)
}
