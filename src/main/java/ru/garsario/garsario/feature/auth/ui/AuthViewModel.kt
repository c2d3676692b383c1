/*
 * Drives the login and registration screens. Each submit sets a loading state, calls the auth
 * repository in viewModelScope, then publishes either success or a numbered failure. Both screens
 * share one attempt counter. A failure stays in state until the screen acknowledges it through the
 * matching shown method. The picture address mirrors settings, starting from their current value.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import javax.inject.Inject

class AuthViewModel @Inject constructor(
    private val auth: AuthRepository,
    settings: AppSettingsRepository,
    internal val recovery: EmailRecoveryRepository,
) : ViewModel() {

    // Сквозной счётчик попыток: каждая неудача получает свой номер,
    // чтобы экран показал её как отдельное событие.
    private var attempt = 0L

    private val _login = MutableStateFlow(LoginUiState())
    val login: StateFlow<LoginUiState> = _login.asStateFlow()

    private val _register = MutableStateFlow(RegisterUiState())
    val register: StateFlow<RegisterUiState> = _register.asStateFlow()

    // Адрес картинки из настроек приложения.
    val heritageUrl: StateFlow<String?> = settings.state
        .map { it.heritageImageUrl }
        .stateIn(viewModelScope, SharingStarted.Eagerly, settings.state.value.heritageImageUrl)

    fun login(identifier: String, password: String) {
        // A second submit while the first is still running is dropped; loading clears only when
        // the launched call finishes.
        if (_login.value.loading) return
        _login.value = LoginUiState(loading = true)
        viewModelScope.launch {
            // Only the identifier is trimmed; the password is sent as typed.
            val ok = auth.login(identifier.trim(), password)
            // Failure text is read from the repository state after the call returns. The
            // pre-increment numbers failures 1, 2, 3 across both screens, so two identical errors
            // still differ.
            _login.value = LoginUiState(
                loading = false,
                failure = if (ok) null else AuthFailure(++attempt, auth.state.value.error),
            )
        }
    }

    fun register(form: RegisterForm) {
        if (_register.value.loading) return
        _register.value = RegisterUiState(loading = true)
        viewModelScope.launch {
            val ok = auth.register(form.toRequestBody())
            _register.value = RegisterUiState(
                loading = false,
                failure = if (ok) null else AuthFailure(++attempt, auth.state.value.error),
            )
        }
    }

    /**
     * The screen calls this after showing the failure so it is not shown again; loading is left as
     * it is.
     */
    fun loginFailureShown() = _login.update { s -> s.copy(failure = null) }

    fun registerFailureShown() = _register.update { s -> s.copy(failure = null) }
}

/**
 * Тело запроса регистрации из формы. Необязательные поля попадают в тело,
 * только если заданы; `acceptTerms` — только когда согласие дано.
 */
internal fun RegisterForm.toRequestBody(): JsonObject =
    buildJsonObject {
        // Keys are written in this order. For a form whose only optional field is gender, the body
        // has phone, firstName, lastName, gender and password.
        put("phone", phone)
        put("firstName", firstName)
        put("lastName", lastName)
        secondName?.let { put("secondName", it) }
        maidenName?.let { put("maidenName", it) }
        gender?.let { put("gender", it) }
        birthDate?.let { put("birthDate", it) }
        birthYearOnly?.let { put("birthYearOnly", it) }
        login?.let { put("login", it) }
        put("password", password)
        if (acceptTerms) put("acceptTerms", true)
    }
