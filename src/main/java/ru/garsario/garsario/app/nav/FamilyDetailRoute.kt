/*
 * Serializable navigation route whose only argument is a family's ID string.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class FamilyDetailRoute(val familyId: String)
