/*
 * Serializable route holding a family ID and name, with the same fields as FamilyModerationRoute.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class FamilySettingsRoute(val familyId: String, val familyName: String)
