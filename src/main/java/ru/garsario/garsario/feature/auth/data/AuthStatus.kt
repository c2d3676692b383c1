/*
 * Three-valued authorization status; AuthState starts at Unknown by default.
 */
package ru.garsario.garsario.feature.auth.data

enum class AuthStatus { Unknown, Authenticated, Unauthenticated }
