/*
 * Field-less serializable singleton; its generated toString prints just the object name.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object EventsArchiveRoute
