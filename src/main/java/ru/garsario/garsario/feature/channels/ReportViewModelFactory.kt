/*
 * Adapts an untyped provider into a no-argument ReportViewModel factory.
 */
package ru.garsario.garsario.feature.channels

import javax.inject.Provider
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

internal class ReportViewModelFactory(
    private val provider: Provider<*>,
) : () -> ReportViewModel {
    /**
     * A provider yielding another type makes this cast throw ClassCastException.
     */
    override fun invoke(): ReportViewModel = provider.get() as ReportViewModel
}
