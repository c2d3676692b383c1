/*
 * Serializable singleton carrying no data; being a data object gives it a readable toString.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object BlockedUsersRoute
