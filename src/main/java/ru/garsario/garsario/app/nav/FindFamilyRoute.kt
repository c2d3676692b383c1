/*
 * Route without arguments, declared as a data object so there is one serializable instance with a
 * readable toString.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object FindFamilyRoute
