package ru.garsario.garsario.feature.chats.ui.chat

// Ключ элемента LazyColumn по индексу в списке.
class MessageListKeyAt(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  /**
   * index must be within items, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
