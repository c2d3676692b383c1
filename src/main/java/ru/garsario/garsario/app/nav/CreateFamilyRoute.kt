/*
 * Serializable route with no arguments; being a data object, it is one shared instance.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object CreateFamilyRoute
