package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMember

/** Call roster members together with the owner and epoch they belong to. */
data class SelectedCallRoster(
  val owner: String,
  val epoch: Long,
  val members: List<ChatMember>,
)
