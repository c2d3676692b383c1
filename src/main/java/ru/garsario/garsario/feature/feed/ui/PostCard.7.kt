package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Source label shown under the post text.
@Composable
private fun PostTextSource(linkColor: Color) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The null description marks the icon as decorative, since the text beside it carries the
        // meaning.
        Icon(XionIcons.link, null, Modifier.size(18.dp), linkColor)
        Spacer(Modifier.width(8.dp))
        Text(
            "Источник",
            color = linkColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * This gives a tappable action a spoken label, a button role and a click action for screen
 * readers.
 */
private fun SemanticsPropertyReceiver.postActionSemantics(description: String, onTap: () -> Unit) {
    contentDescription = description
    role = Role.Button
    // Returning true tells accessibility services the click action was handled.
    onClick { onTap(); true }
}

// Items of a post's dropdown menu; each one closes the menu before running its action.
@Composable
private fun ColumnScope.PostMenuItems(
    mine: Boolean,
    onReport: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
    open: MutableState<Boolean>,
) {
    // Report is offered only on posts that are not the user's own.
    if (!mine) {
        DropdownMenuItem(
            text = { complaintTextContent() },
            onClick = {
                open.value = false
                onReport()
            },
            leadingIcon = { errorIconContent() },
        )
    }
    // Deletion depends only on canDelete, not on mine, so it can appear for someone else's post;
    // the label then says so. When mine is true and canDelete is false, the menu has no items.
    if (canDelete) {
        DropdownMenuItem(
            text = { Text(if (mine) "Удалить" else "Удалить чужую запись") },
            onClick = {
                open.value = false
                onDelete()
            },
            leadingIcon = { deleteIconContent() },
            colors = MenuDefaults.itemColors(
                textColor = MaterialTheme.colorScheme.error,
                leadingIconColor = MaterialTheme.colorScheme.error,
            ),
        )
    }
}
