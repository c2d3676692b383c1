/*
 * One stateless composable that draws a close icon with a content description that reads "Cancel
 * reply" in Russian.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@Composable
public fun CancelReplyIcon(): Unit {
  Icon(imageVector = XionIcons.close, contentDescription = "Отменить ответ")
}
