/*
 * Builds the delete confirmation from two fields: deletable, the messages to remove, and foreign,
 * how many others stay. Title and text are recomputed on every read.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.chats.data.ChatMessage

/// Состояние подтверждения удаления одного или нескольких сообщений.
/// Удаляются только свои; чужие остаются — и подтверждение говорит об этом.

data class DeletePlan(
    val deletable: List<ChatMessage>,
    val foreign: Int,
) {
    val title: String
        get() = if (deletable.size == 1) "Удалить сообщение?"
        else "Удалить ${RuPlural.messages.count(deletable.size)}?"

    val text: String
        get() {
            val one = deletable.size == 1
            val head = if (one) "Оно исчезнет у всех участников."
                       else "Они исчезнут у всех участников."
            // head is used only when foreign > 0. For example, foreign = 3 appends a note with
            // (3); otherwise the wording ends with чата instead.
            return if (foreign > 0)
                "$head Чужие сообщения ($foreign) удалить нельзя — они останутся."
            else if (one) "Оно исчезнет у всех участников чата."
            else "Они исчезнут у всех участников чата."
        }
}
