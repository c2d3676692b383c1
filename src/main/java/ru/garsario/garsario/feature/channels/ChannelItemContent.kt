/*
 * Renders one row of a lazy channel list. The class holds the whole channel list and a nav
 * controller, and invoke is called per item index. It looks up that channel and draws its avatar,
 * name, handle with subscriber count, an optional description and a subscription mark. A divider
 * follows the row.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar

/** Строка канала. */
class ChannelItemContent(
    private val items: List<HeonChannel>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items; an out-of-range index throws
        // IndexOutOfBoundsException.
        val c = items[index]
        Row(
            Modifier.fillMaxWidth().clickable(onClick = NavigateToChannel(nav, c)).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // аватар канала
            UserAvatar(
                url = c.avatarUrl, name = c.name, userId = "",
                size = 48.dp, nonUserReason = AvatarNonUserReason.Channel,
            )
            // weight(1f) gives the text column all leftover width, which keeps the check mark at
            // the row's right edge.
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(c.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    "@${c.slug} · ${c.subscribers} подписчиков",
                    style = MaterialTheme.typography.bodySmall,
                )
                // A description of only whitespace counts as absent; a longer one is cut to two
                // lines.
                if (c.description.isNotBlank()) {
                    Text(c.description, maxLines = 2)
                }
            }
            // Only subscribed channels get a trailing mark.
            if (c.subscribed) Text("✓", Modifier.padding(8.dp))
        }
        HorizontalDivider()
    }
}
