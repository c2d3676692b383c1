package ru.garsario.garsario.feature.profile.ui

/**
 * Открытый диалог экрана безопасности.
 */
internal enum class SecurityDialog { Login, Password, RecoveryEmail, RevokeAll }
