/*
 * Stateless serializable singleton; every reference is the same instance and carries no fields.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object AdminModerationRoute
