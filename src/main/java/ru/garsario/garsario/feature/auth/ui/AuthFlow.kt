package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.platform.BackHandler

/**
 * The pre-auth flow: renders exactly one page at a time. Login/Recovery share one page; the
 * recovery dialog overlays it.
 */
@Composable
fun AuthFlow(
    vm: AuthViewModel = viewModel {
        // The view model comes from the DI graph, bound to this entry's saved state.
        val provider = Xion.graph.viewModels()[AuthViewModel::class.java]
            ?: error("${AuthViewModel::class.java.name} \u043d\u0435\u0442 \u0432 \u0433\u0440\u0430\u0444\u0435: \u043a\u043b\u0430\u0441\u0441 \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c `@Inject constructor(...) : ViewModel()`")
        // The view model is built inside SavedStateHolder.with, so it is constructed with this
        // entry's SavedStateHandle. The factory runs only when no instance is stored yet for this
        // owner.
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as AuthViewModel }
    },
) {
    // Saved so the current page survives configuration change and process recreation. An enum
    // saves without a custom Saver. The flow always starts on Login.
    var page by rememberSaveable { mutableStateOf(AuthPage.Login) }
    val heritageUrl by vm.heritageUrl.collectAsStateWithLifecycle()

    when (page) {
        // Recovery still renders the login form, so the dialog draws over it instead of replacing
        // the page.
        AuthPage.Login, AuthPage.Recovery -> {
            val loginState by vm.login.collectAsStateWithLifecycle()
            LoginScreen(
                state = loginState, onLogin = vm::login,
                onOpenRegister = { page = AuthPage.Register }, heritageUrl = heritageUrl,
                onOpenQr = { page = AuthPage.Qr },
                onFailureShown = vm::loginFailureShown,
                onOpenRecovery = { page = AuthPage.Recovery },
            )
            if (page == AuthPage.Recovery) {
                // Dismissing only switches back to Login. The login state is left as it was.
                EmailRecoveryDialog(vm.recovery, false, onDismiss = { page = AuthPage.Login })
            }
        }

        // The "Sign in with a QR code" branch.
        AuthPage.Qr -> {
            // System back returns to the login form.
            BackHandler { page = AuthPage.Login }
            QrLoginScreen(
                onCancel = { page = AuthPage.Login },
            )
        }

        AuthPage.Register -> {
            // Collected only while this page is shown, so leaving Register ends the collection.
            val registerState by vm.register.collectAsStateWithLifecycle()
            // System back returns to the login form, as in the AuthPage.Qr branch above.
            BackHandler { page = AuthPage.Login }
            RegisterScreen(
                state = registerState, onSubmit = vm::register,
                onNavigateLogin = { page = AuthPage.Login },
                onCheck = null,
                onFailureShown = vm::registerFailureShown,
            )
        }
    }
}
