/*
 * A serializable route value that holds a family's identifier and name and is compared by value.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class TreeRoute(val familyId: String, val familyName: String)
