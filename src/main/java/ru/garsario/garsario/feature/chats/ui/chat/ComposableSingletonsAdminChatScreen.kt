/*
 * Two stateless composables with hard-coded Russian text: a title reading "Admins" and a
 * back-arrow icon whose content description reads "Back".
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@Composable
public fun AdminsTitle(): Unit {
  Text(text = "Админы")
}

@Composable
public fun BackIcon(): Unit {
  Icon(imageVector = XionIcons.arrowBack, contentDescription = "Назад")
}
