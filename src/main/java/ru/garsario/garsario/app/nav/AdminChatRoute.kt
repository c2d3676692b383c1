/*
 * Serializable singleton with no properties, so it encodes no argument data.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object AdminChatRoute
