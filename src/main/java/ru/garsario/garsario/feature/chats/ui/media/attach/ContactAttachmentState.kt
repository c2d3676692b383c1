/*
 * Immutable state for attaching a contact, holding the people list, search query, loading and
 * exporting flags, the chosen export and an error message; every field has a default.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import ru.garsario.garsario.feature.chats.ui.newchat.UserPick

data class ContactAttachmentState(
    val people: List<UserPick> = emptyList(),
    val query: String = "",
    val loading: Boolean = false,
    val exporting: Boolean = false,
    val selected: ContactExport? = null,
    val error: String? = null,
)
