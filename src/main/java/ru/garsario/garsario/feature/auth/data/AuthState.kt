package ru.garsario.garsario.feature.auth.data

/**
 * Состояние авторизации. По умолчанию [status]=Unknown.
 */
data class AuthState(
    val status: AuthStatus = AuthStatus.Unknown,
    val user: UserModel? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
