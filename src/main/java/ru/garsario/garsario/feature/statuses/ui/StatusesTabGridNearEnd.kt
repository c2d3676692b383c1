/*
 * A no-argument callback that calls onGridNearEnd once on the held view model per invocation.
 */
package ru.garsario.garsario.feature.statuses.ui

/** Ссылка на [StatusesViewModel.onGridNearEnd]. */
internal class StatusesTabGridNearEnd(
    private val vm: StatusesViewModel,
) : () -> Unit {
    override fun invoke() = vm.onGridNearEnd()
}
