/*
 * Field-less serializable data object; its single instance serializes with no carried values.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object DesktopEmptyRoute
