package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult
import ru.garsario.garsario.feature.safety.data.TermsRules

/**
 * Terms gate. If the server's current terms are newer than what this user
 * accepted, the gate requires acceptance (or logout).
 */
class TermsGateViewModel @Inject constructor(
    private val safety: SafetyRepository,
    private val auth: AuthRepository,
    @ApplicationScope private val appScope: CoroutineScope,
) : ViewModel() {

    private val _state = MutableStateFlow(TermsGateState())
    val state: StateFlow<TermsGateState> = _state.asStateFlow()

    init {
        check()
    }

    private fun check() {
        viewModelScope.launch {
            // Without metadata or a user, the state is left as it was.
            val meta = safety.legalMeta() ?: return@launch
            // Prefer the fresh profile from the server; the cached user is
            // only used when the fresh one is unavailable.
            val user = safety.freshMe() ?: auth.state.value.user ?: return@launch
            _state.update {
                it.copy(
                    required = TermsRules.required(user.termsAcceptedVersion, meta.termsVersion),
                    version = meta.termsVersion,
                    urls = meta.urls,
                )
            }
        }
    }

    fun accept() {
        val s = _state.value
        // The version stays null until check() has loaded the legal metadata, so accepting before
        // then does nothing.
        val version = s.version ?: return
        // The flag is set before the coroutine starts, so a second tap before the request returns
        // is ignored and terms are accepted only once.
        if (s.accepting) return
        _state.update { it.copy(accepting = true, error = null) }
        viewModelScope.launch {
            when (val r = safety.acceptTerms(version)) {
                is SafetyResult.Failed -> _state.update {
                    it.copy(accepting = false, error = "Не получилось: ${r.message}")
                }
                else -> _state.update {
                    // Any result other than Failed clears the gate.
                    it.copy(accepting = false, required = false)
                }
            }
        }
    }

    /** A user who won't accept the current terms can only leave. */
    fun logout() {
        // loggingOut is never reset here, so repeated taps start only one logout.
        if (_state.value.loggingOut) return
        _state.update { it.copy(loggingOut = true) }
        // appScope, not viewModelScope: logout must complete even after
        // this view model is cleared.
        appScope.launch { auth.logout() }
    }
}
