package ru.garsario.garsario.feature.events.ui

/** Передаёт семью (или её отсутствие) в [CreateEventViewModel.setFamily]. */
internal class CreateEventFamilySetter(
    private val viewModel: CreateEventViewModel,
) : (String?) -> Unit {
    /**
     * Null is passed through as is, meaning no family is chosen.
     */
    override fun invoke(value: String?) = viewModel.setFamily(value)
}
