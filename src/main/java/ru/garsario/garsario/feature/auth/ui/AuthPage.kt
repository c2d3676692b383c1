/*
 * Lists the four auth pages, visible only inside this module.
 */
package ru.garsario.garsario.feature.auth.ui

internal enum class AuthPage { Login, Register, Qr, Recovery }
