/*
 * Serializable singleton with no fields, so it encodes without any arguments.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object DeleteAccountRoute
