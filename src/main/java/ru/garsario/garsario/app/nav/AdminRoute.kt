/*
 * Serializable singleton without properties; its serialized form holds no field values.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object AdminRoute
