/*
 * Serializable route with no arguments; a data object, so one shared instance.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object PollArchiveRoute
