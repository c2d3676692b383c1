package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable

/** Ошибки валидации обязательных полей регистрации. */
@Immutable
data class RegisterErrors(
    val phone: String? = null,
    val lastName: String? = null,
    val firstName: String? = null,
    val password: String? = null,
) {
    /** Ни одно из полей не содержит ошибки. */
    val isValid: Boolean get() = phone == null && lastName == null && firstName == null && password == null
}
