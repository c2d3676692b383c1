/*
 * Lets the view model serve where a (Boolean) -> Unit is expected, forwarding each value
 * unchanged.
 */
package ru.garsario.garsario.feature.statuses.ui

/** Ссылка на [StatusesViewModel.setStoryAudience]. */
internal class StatusesTabAudience(
    private val vm: StatusesViewModel,
) : (Boolean) -> Unit {
    override fun invoke(allContacts: Boolean) = vm.setStoryAudience(allContacts)
}
