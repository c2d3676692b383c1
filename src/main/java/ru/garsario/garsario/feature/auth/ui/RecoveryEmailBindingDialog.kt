/*
 * Opens EmailRecoveryDialog in binding mode with the repository of an AuthViewModel created
 * through the given initializer, so without a session the dialog dismisses itself.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

/** Привязка почты для восстановления из настроек: своя [AuthViewModel] из графа. */
@Composable
fun RecoveryEmailBindingDialog(onDismiss: () -> Unit) {
    val vm = viewModel<AuthViewModel> { RecoveryEmailBindingViewModelInitializer(this) as AuthViewModel }
    EmailRecoveryDialog(vm.recovery, binding = true, onDismiss = onDismiss)
}
