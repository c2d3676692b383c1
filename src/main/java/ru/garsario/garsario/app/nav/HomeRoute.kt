/*
 * Serializable route object with no arguments, usable as a type-safe navigation destination.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
