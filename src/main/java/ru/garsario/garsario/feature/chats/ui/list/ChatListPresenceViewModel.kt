package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import ru.garsario.garsario.feature.chats.data.LiveChatPresence
import ru.garsario.garsario.feature.shell.HomeTabs

/** Онлайн-статусы собеседников для списка чатов. */
class ChatListPresenceViewModel @Inject constructor(
    val presence: LiveChatPresence,
    val tabs: HomeTabs,
) : ViewModel()
