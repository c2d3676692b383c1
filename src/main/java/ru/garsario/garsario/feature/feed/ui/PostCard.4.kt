package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon

@Composable
internal fun PostAction(icon: ImageVector, tint: Color, label: String, description: String, onTap: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded corners. The 48dp minimum size
    // gives a touch target larger than the 20dp icon.
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp)) // Заметный отклик нажатия
            .clickable(onClick = onTap)
            .clearAndSetSemantics {
                contentDescription = description
                // clearAndSetSemantics drops the click action that clickable exposes, so it is set
                // again here. Returning true reports the click as handled.
                onClick { onTap(); true }
            } // одна цель чтения, не подглядывая за иконку+текст
            .heightIn(min = 48.dp).widthIn(min = 48.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's contentDescription already covers the icon, and child semantics are cleared
        // anyway.
        Icon(icon, null, Modifier.size(20.dp), tint)
        Spacer(Modifier.width(6.dp))
        Text(label, color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

/** Меню «⋯»: «Пожаловаться» на чужой пост, «Удалить» — если удаление разрешено. */
@Composable
internal fun PostMenu(mine: Boolean, canDelete: Boolean, onDelete: () -> Unit, onReport: () -> Unit) {
    // Явное управление видимостью меню.
    val open = remember { mutableStateOf(false) }
    // The Box is the menu's anchor, so the menu opens from the button's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        TooltipIconButton(
            icon = XionIcons.moreHoriz,
            label = "Ещё",
            onClick = { open.value = true },
        )
        // When the post is mine and deletion is not allowed, the menu opens with no items.
        FloatingContextMenu103(
            expanded = open.value,
            onDismissRequest = { open.value = false },
        ) {
            // На свой пост пожаловаться нельзя.
            if (!mine) {
                // The menu closes before the callback runs, so it does not stay open during the
                // action.
                DropdownMenuItem(
                    text = { Text("Пожаловаться") },
                    onClick = { open.value = false; onReport() },
                )
            }
            if (canDelete) {
                DropdownMenuItem(
                    text = { Text("Удалить", color = MaterialTheme.colorScheme.error) },
                    onClick = { open.value = false; onDelete() },
                )
            }
        }
    }
}
