/*
 * Per-field login error messages, where null means the field passed.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable

@Immutable
data class LoginErrors(
    val identifier: String? = null,
    val password: String? = null
) {
    /**
     * An empty string still counts as an error.
     */
    val isValid: Boolean
        get() = identifier == null && password == null
}
