package ru.garsario.garsario.feature.chats.ui.chat

// scrollToMessage: индекс найден, если он неотрицательный.
class ScrollToMessageIndexCheck : suspend (Int) -> kotlin.Boolean {
  /**
   * A negative index means the message was not found; index zero counts as found.
   */
  override suspend fun invoke(index: Int): kotlin.Boolean = (index >= 0)
}
