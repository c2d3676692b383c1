/*
 * Argument-free serializable singleton whose kotlinx.serialization serializer comes from the
 * compiler plugin.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object EventsListRoute
