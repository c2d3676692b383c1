/*
 * Checks by key whether a message row is among the list's visible items; non-message rows fail the
 * cast.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState

class ChatRowVisibleCheck(
  private val listState: LazyListState,
  private val row: ChatRow,
) : Function0<kotlin.Boolean> {
  override fun invoke(): kotlin.Boolean =
      listState.layoutInfo.visibleItemsInfo.any { it.key == (row as ChatRow.Message).key }
}
