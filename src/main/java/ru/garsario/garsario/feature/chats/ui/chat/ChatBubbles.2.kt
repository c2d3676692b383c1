package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

// Renders a chat message; when interactive, its links become tappable, underlined spans.
@Composable
private fun MessageText(
    text: String,
    color: Color,
    linkColor: Color,
    interactive: Boolean,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    val uriHandler = LocalUriHandler.current
    val links = remember(text) { ChatLinks.find(text) }
    // Colour and mode are keys too, so changing either rebuilds the string.
    val annotated = remember(text, links, linkColor, interactive) {
        if (links.isEmpty()) {
            AnnotatedString(text)
        } else {
            val linkStyles = TextLinkStyles(
                style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
            )
            buildAnnotatedString {
                // For "see a.io now" with one link 4..8, this appends "see ", then the link
                // "a.io", then " now".
                var cursor = 0
                // Links must be sorted by start and must not overlap, or substring throws on a
                // start behind the cursor.
                for (link in links) {
                    append(text.substring(cursor, link.start))
                    if (interactive) {
                        // Errors from opening the URL are caught, so tapping an unopenable link
                        // does nothing instead of crashing.
                        withLink(
                            LinkAnnotation.Url(
                                url = link.url,
                                styles = linkStyles,
                                linkInteractionListener = {
                                    runCatching { uriHandler.openUri(link.url) }
                                },
                            ),
                        ) {
                            append(text.substring(link.start, link.end))
                        }
                    } else {
                        // Not interactive: the link text is kept as plain text.
                        append(text.substring(link.start, link.end))
                    }
                    cursor = link.end
                }
                // Text after the last link; empty when a link ends the message.
                append(text.substring(cursor))
            }
        }
    }
    Text(
        text = annotated,
        color = color,
        style = MaterialTheme.typography.bodyLarge,
        onTextLayout = onTextLayout,
    )
}
