package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable

/** Состояние экрана входа. */
@Immutable
data class LoginUiState(
    val loading: Boolean = false,
    val failure: AuthFailure? = null,
)
