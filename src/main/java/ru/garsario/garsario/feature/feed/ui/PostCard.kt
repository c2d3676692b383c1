package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Kept at file level so every recomposition passes the same lambda instance.
 */
internal val errorIconContent: @Composable () -> Unit = {
    Icon(XionIcons.errorOutline, contentDescription = null)
}

internal val deleteIconContent: @Composable () -> Unit = {
    Icon(XionIcons.deleteOutline, contentDescription = null)
}

/**
 * A single shared instance, like the icon slots above.
 */
internal val complaintTextContent: @Composable () -> Unit = { Text("Пожаловаться") }
