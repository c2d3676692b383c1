package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

/** Пользователь + пара токенов. */
@Serializable
data class AuthResponse(
    val user: UserModel,
    val accessToken: String,
    val refreshToken: String,
)
