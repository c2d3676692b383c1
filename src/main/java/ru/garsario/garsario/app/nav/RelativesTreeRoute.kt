/*
 * Serializable route value holding an optional focus id and an optional string path, both null by
 * default.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class RelativesTreeRoute(
    val focusId: String? = null,
    val path: List<String>? = null,
)
