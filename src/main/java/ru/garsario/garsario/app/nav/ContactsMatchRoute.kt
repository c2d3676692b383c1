/*
 * Serializable route with a single flag, popOnDone, which is false unless set.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class ContactsMatchRoute(val popOnDone: Boolean = false)
