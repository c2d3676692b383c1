/*
 * Holds the registration screen state: whether loading is in progress, and the last AuthFailure,
 * or null for none.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable

@Immutable
data class RegisterUiState(
    val loading: Boolean = false,
    val failure: AuthFailure? = null,
)
