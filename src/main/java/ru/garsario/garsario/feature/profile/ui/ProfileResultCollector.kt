/*
 * For each emitted value, stores a success message under "profile_message" in the previous
 * back-stack entry's saved state, then calls onBack. With no previous entry, only onBack runs.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileResultCollector(
    private val nav: NavHostController,
    private val onBack: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        nav.previousBackStackEntry?.savedStateHandle?.set("profile_message", "Профиль обновлён")
        onBack()
    }
}
