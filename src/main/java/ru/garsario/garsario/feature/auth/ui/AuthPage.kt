package ru.garsario.garsario.feature.auth.ui

/**
 * Private top-level enum: visible only inside this file.
 */
private enum class AuthPage { Login, Register, Qr, Recovery }
