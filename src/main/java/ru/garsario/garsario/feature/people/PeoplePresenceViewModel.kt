package ru.garsario.garsario.feature.people

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import ru.garsario.garsario.feature.chats.data.LiveChatPresence
import ru.garsario.garsario.feature.shell.HomeTabs

/**
 * Live chat presence and tab router for the People screen.
 */
class PeoplePresenceViewModel @Inject constructor(
    val presence: LiveChatPresence,
    val tabs: HomeTabs,
) : ViewModel()
