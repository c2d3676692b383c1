/*
 * Serializable data object with no fields, compared by its single instance.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object FamiliesHubRoute
