/*
 * Supplies the DesktopShellViewModel from the graph's untyped provider, casting the result on each
 * invoke.
 */
package ru.garsario.garsario.app.shell

import androidx.lifecycle.ViewModel
import javax.inject.Provider

/** См. [ChatsListViewModelProvider]. */
internal class DesktopShellViewModelProvider(private val provider: Provider<*>) : () -> ViewModel {
    override fun invoke() = provider.get() as DesktopShellViewModel
}
