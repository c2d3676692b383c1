/*
 * A serializable route value that carries a family's identifier and name.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class SubgroupsRoute(val familyId: String, val familyName: String)
