/*
 * Property-free serializable data object: one shared instance with no arguments to pass.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object AnnouncementsRoute
