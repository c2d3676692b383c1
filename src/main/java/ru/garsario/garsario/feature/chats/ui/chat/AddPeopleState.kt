/*
 * Holds the add-people screen's search query and results, people picked so far keyed by string,
 * and saving and error status.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class AddPeopleState(
    val query: String = "",
    val searching: Boolean = false,
    val results: List<PersonPick> = emptyList(),
    val picked: Map<String, PersonPick> = emptyMap(),
    val saving: Boolean = false,
    val error: String? = null,
)
