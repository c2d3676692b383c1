package ru.garsario.garsario.feature.profile.ui

/**
 * Открытый диалог экрана безопасности.
 */
private enum class SecurityDialog { Login, Password, RecoveryEmail, RevokeAll }
