/*
 * Fieldless serializable data object, so its equality and toString depend only on its type.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object AdminReportsRoute
