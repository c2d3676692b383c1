package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntRect

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Menu state of the chat list: which row's more-menu is open, a pending
 *  confirm, and the row anchors by key. */
@Stable
class ChatMenus {
    val anchors = mutableStateMapOf<String, IntRect>()
    var more by mutableStateOf<ChatSummary?>(null)
    var confirm by mutableStateOf<Pair<MoreItem, ChatSummary>?>(null)
}
