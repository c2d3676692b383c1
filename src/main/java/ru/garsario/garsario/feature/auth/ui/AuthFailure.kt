/*
 * Carries an optional message; the Long id keeps equal messages distinct under data-class
 * equality.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable

@Immutable
data class AuthFailure(val id: Long, val message: String?)
