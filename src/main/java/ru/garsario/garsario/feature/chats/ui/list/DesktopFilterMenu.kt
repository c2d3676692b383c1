/*
 * Builds the desktop filter popup: a header with a close button, one row per ChatFilter entry,
 * then the family tabs under a divider. MenuRow draws every row, bolds and colours the selected
 * one, and shows a count only when it is positive. A tap on a row only calls the matching callback
 * and does not close the popup.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Surface

/**
 * The Chats rail's popup (desktop): the list filters, Unread with its count, then the families
 * with theirs. The panel's neck on the left points at the rail.
 */
@Composable
fun DesktopFilterMenu(
    filter: ChatFilter,
    unreadChats: Int,
    onFilter: (ChatFilter) -> Unit,
    onDismiss: () -> Unit,
    families: List<FamilyTab>,
    onFamily: (FamilyTab) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(shape = FilterNeck, color = scheme.surfaceVariant) {
        // The 24dp start padding keeps the rows clear of the neck.
        Column(Modifier.width(280.dp).padding(start = 24.dp, top = 4.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Фильтры", Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.titleSmall)
                IconButton(onClick = onDismiss) { Icon(XionIcons.close, "Закрыть") }
            }
            // Only Unread carries a count. Every other filter passes 0, so its row shows no
            // number.
            ChatFilter.entries.forEach { item ->
                val count = if (item == ChatFilter.Unread) unreadChats else 0
                // The row for the current filter is the one highlighted.
                MenuRow(item.title, count, selected = item == filter) { onFilter(item) }
            }
            // With no families, both the divider and the family rows are left out.
            if (families.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                // Family rows are never marked as selected, even right after one is picked.
                families.forEach { family -> MenuRow(family.title, family.unread, selected = false) { onFamily(family) } }
            }
        }
    }
}

/**
 * One tappable row at least 44dp tall. The title takes the spare width and is cut with an
 * ellipsis, so the count stays visible.
 */
@Composable
private fun MenuRow(title: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title, Modifier.weight(1f),
            color = if (selected) scheme.primary else scheme.onSurface,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A zero or negative count shows nothing.
        if (count > 0) Text("$count", color = scheme.primary, style = MaterialTheme.typography.labelLarge)
    }
}
