/*
 * Pops the given navigation controller's back stack once for each collected Unit, so every signal
 * received leaves the current screen.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

// Подписчик на [RelativesTreeViewModel.closed] — закрывает экран.
internal class RelativesTreeNavigationCollector(private val nav: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        nav.popBackStack()
    }
}
