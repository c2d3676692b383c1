/*
 * Renders one comment for the feed's comments screen. The comment body sits in a Surface, and a
 * row of text buttons below it passes reply, edit and report taps to the caller through lambdas.
 * Reaction taps go out through onReact with a string argument. The composable holds no state:
 * everything it shows comes from the passed PostComment and its optional parent.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.channels.ReactionCounts
import ru.garsario.garsario.feature.feed.data.PostComment

// One comment row: author, an optional quoted parent comment, the text, reactions and the creation time.
@Composable
private fun CommentRow(
    comment: PostComment,
    parent: PostComment?,
    onReply: () -> Unit,
    onReport: () -> Unit,
    onEdit: () -> Unit,
    onReact: (String) -> Unit,
) {
    Column {
        Surface {
            Column(Modifier.padding(12.dp)) {
                Text(
                    comment.author.name,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The quote box is chosen by parentId, not by parent. A reply whose parent is null
                // still gets the box, with placeholder strings in place of the parent's author
                // name and text.
                if (comment.parentId != null) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Column(Modifier.padding(8.dp)) {
                            Text(
                                parent?.author?.name
                                    ?: "Ответ на комментарий",
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // Only two lines of the parent's text are shown, so a long parent is
                            // cut short.
                            Text(
                                parent?.text
                                    ?: "Комментарий недоступен",
                                maxLines = 2,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                Text(
                    text = comment.text,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Reaction taps pass straight through to onReact, and ReactionCounts decides which
                // string is sent.
                ReactionCounts(comment.reactionGroups, comment.myReaction, onReact)
                // createdAt is formatted for display by RuFormats.feedCommentTime.
                Text(
                    RuFormats.feedCommentTime(comment.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Row(
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 64.dp),
            horizontalArrangement = Arrangement.Start,
        ) {
            TextButton(onClick = onReply) { Text("Ответить") }
            // Edit is offered only when isOwnComment is true, while reply and report are shown for
            // every comment.
            if (comment.isOwnComment) {
                TextButton(onClick = onEdit) { Text("Изменить") }
            }
            TextButton(onClick = onReport) { Text("Пожаловаться") }
        }
    }
}
