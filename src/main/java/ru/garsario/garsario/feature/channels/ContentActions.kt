/*
 * Shows a floating context menu for a piece of content, with an optional scrollable row of
 * reaction chips, a short preview of the text and one full-width button per supplied action. Every
 * chip and button calls close before running its own callback. ReactionCounts shows existing
 * reaction tallies as chips and marks the viewer's own choice. Both use the shared
 * contentReactions map for emoji. copyContent puts text on the system clipboard, and
 * forwardContent passes it to ContentShareRequests.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import ru.garsario.garsario.app.shell.ContentShareRequests
import ru.garsario.garsario.feature.feed.data.ReactionGroup
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import ru.garsario.garsario.ui.motion.TextButton

/**
 * linkedMapOf keeps insertion order, so the picker lists chips in exactly this order; keys are the
 * reaction type strings matched against mine and ReactionGroup.type.
 */
val contentReactions = linkedMapOf(
    "like" to "👍",
    "love" to "❤️",
    "laugh" to "😁",
    "fire" to "🔥",
    "cherish" to "🥰",
    "clap" to "👏",
    "dislike" to "👎",
    "wow" to "😮",
    "sad" to "😢",
)

/**
 * The context parameter is Unit and unused here; no clipboard owner is registered, so nothing is
 * told when the contents are replaced.
 */
fun copyContent(context: Unit, text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

fun forwardContent(context: Unit, text: String) {
    ContentShareRequests.open(text)
}

@Composable
fun ReactionCounts(groups: List<ReactionGroup>, mine: String?, onReact: (String) -> Unit) {
    // Chips wrap onto further lines when the groups don't fit the available width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        groups.forEach { group ->
            FilterChip(
                selected = mine == group.type,
                onClick = { onReact(group.type) },
                label = { Text("${contentReactions[group.type] ?: "♥"} ${group.count}") },
            )
        }
    }
}

@Composable
fun ContentActions(
    text: String,
    mine: String?,
    react: ((String) -> Unit)?,
    actions: List<Pair<String, () -> Unit>>,
    close: () -> Unit,
    anchor: IntRect? = null,
) {
    // Density is captured here and provided again inside the menu content, so the popup sizes dp
    // and sp with the caller's density rather than the one the menu host supplies.
    val density = LocalDensity.current
    // A null react removes the reaction row entirely, because FloatingContextMenu receives null
    // rather than an empty composable.
    val reactions: (@Composable () -> Unit)? = if (react == null) null else {
        {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                contentReactions.forEach { (reaction, emoji) ->
                    FilterChip(mine == reaction, { close(); react(reaction) }, label = { Text(emoji, fontSize = 26.sp) }, modifier = Modifier.heightIn(min = 48.dp))
                }
            }
        }
    }
    FloatingContextMenu(
        title = "Действия публикации",
        anchor = anchor,
        reactions = reactions,
        content = {
            CompositionLocalProvider(LocalDensity provides density) {
                Column(Modifier.testTag("content-actions").fillMaxWidth().padding(horizontal = 16.dp)) {
                    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
                        Text(
                            text = text.ifBlank { "Фото или видео" },
                            modifier = Modifier.heightIn(max = 64.dp).padding(8.dp),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Column {
                        // Buttons appear in list order, and as with the chips, close is called
                        // before the action runs.
                        actions.forEach { (label, action) ->
                            TextButton({ close(); action() }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                                Text(
                                    label,
                                    modifier = Modifier.fillMaxWidth(),
                                    // Delete actions are shown in the error colour
                                    color = if (label.startsWith("Удалить")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        },
        onDismissRequest = close,
    )
}
