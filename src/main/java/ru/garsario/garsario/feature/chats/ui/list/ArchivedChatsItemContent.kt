/*
 * Renders one archived chat row in a lazy list, given its index into items, as a swipeable
 * ChatRow. It builds start and end swipe buttons from startSwipe and endSwipe, then wraps the row
 * with position and right-click handlers. Each callback object is remembered, keyed on the chat
 * and its collaborators, so it is rebuilt only when those change. The selected set is shared with
 * the callbacks, and row clicks are disabled while any chat is selected.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.navigation.NavHostController
import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.platform.onRightClick

class ArchivedChatsItemContent(
  val items: List<Any?>,
  val menus: ChatMenus,
  val vm: ArchivedChatsViewModel,
  val rowOwner: String,
  val rows: SwipeRows,
  val state: State<ArchivedChatsUiState>,
  val selected: MutableState<Set<String>>,
  val online: Set<String>,
  val now: Instant?,
  val colors: RowColors,
  val nav: NavHostController,
  val statusAvatarFor: MutableState<ChatSummary?>
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Every entry in items must be a ChatSummary; any other value throws ClassCastException here.
    val chat = items[index] as ChatSummary
    val id = chat.id
    val startActions = swipeButtons(startSwipe(chat, true), remember(menus, vm, rowOwner, chat) { ArchivedChatsStartAction(chat, menus, vm, rowOwner) })
    val endActions = swipeButtons(endSwipe(chat, state.value.myId), remember(menus, vm, rowOwner, chat) { ArchivedChatsEndAction(chat, menus, vm, rowOwner) })
    // Modifier.animateItem needs the LazyItemScope receiver, so it is built inside with(scope).
    val modifier = with(scope) { Modifier.animateItem() }
    val clickAllowed = selected.value.isEmpty()
    SwipeRevealRow(
      id = id,
      rows = rows,
      startActions = startActions,
      endActions = endActions,
      modifier = modifier,
      clickAllowed = clickAllowed,
      fullSwipe = false,
      content = {
        Modifier.onGloballyPositioned(remember(menus, chat) { ArchivedChatsPositionCallback(menus, chat) }).onRightClick(remember(rows, menus, chat) { ArchivedChatsRightClick(rows, menus, chat, selected) }).let {
          // now is force-unwrapped, so a row can be composed only once now is non-null; myId from
          // the current state drives both the preview text and the end swipe actions.
          ChatRow(
            chat,
            chatPreview(chat, state.value.myId),
            null,
            selected.value.contains(chat.id),
            state.value.favorites.contains(chat.id),
            now!!,
            colors,
            chatHasOnlineGlow(chat, online),
            it,
            remember(rows, chat, nav) { ArchivedChatsOpenChat(rows, chat, nav, selected) },
            remember(rows, chat, menus) { ArchivedChatsMenuAction(rows, chat, menus, selected) },
            remember(rows, chat, nav) { ArchivedChatsStatusAction(rows, chat, nav, selected, statusAvatarFor) }
          )
        }
      }
    )
  }
}
