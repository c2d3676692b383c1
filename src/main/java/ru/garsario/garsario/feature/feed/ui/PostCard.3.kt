package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.ui.chat.ChatColors
import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks
import ru.garsario.garsario.feature.chats.ui.chat.HeonLinkCards
import ru.garsario.garsario.feature.chats.ui.chat.heonLinkContent
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.ui.motion.Surface

/** Body text with http(s) tokens as tappable [LinkAnnotation], plus link cards and a surface per source URL. */
@Composable
fun PostText(text: String) {
    val sources = remember(text) { postSources(text) }
    // Links are searched in the text this returns rather than in the raw post, so match offsets
    // refer to the displayed string.
    val heon = remember(sources.body) { heonLinkContent(sources.body) }
    val display = heon.text
    val uriHandler = LocalUriHandler.current
    // 4.5:1 is the WCAG AA contrast ratio for normal-size text.
    val linkColor = ChatColors.toneWithContrast(
        color = MaterialTheme.colorScheme.primary,
        bg = MaterialTheme.colorScheme.background,
        minRatio = 4.5,
    )
    val annotated = remember(display, linkColor, uriHandler) {
        val linkStyles = TextLinkStyles(
            SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
        )
        buildAnnotatedString {
            var cursor = 0
            val urlMatches = ChatLinks.find(display)
            for (m in urlMatches) {
                // Matches must come in ascending, non-overlapping order; a start before cursor
                // makes substring throw.
                append(display.substring(cursor, m.start))
                withLink(
                    LinkAnnotation.Url(m.url, linkStyles) {
                        // A URI that cannot be opened is swallowed here instead of crashing the
                        // tap.
                        runCatching { uriHandler.openUri(m.url) }
                    },
                ) {
                    append(display.substring(m.start, m.end))
                }
                cursor = m.end
            }
            // With no matches the whole text is appended unchanged.
            append(display.substring(cursor))
        }
    }
    Text(
        annotated,
        style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 1.35.em),
    )
    HeonLinkCards(heon.cards)
    sources.urls.forEach { url ->
        val open = remember(uriHandler, url) { { runCatching { uriHandler.openUri(url) }; Unit } }
        Surface(
            onClick = open,
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(top = 6.dp),
        ) {
            Text(
                text = "Открыть ссылку",
                color = linkColor,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 12.dp),
            )
        }
    }
}

fun postSubtitle(p: Post): String {
    // A null family name yields the time alone; "A" gives "A · " plus the time.
    val family = p.familyName?.let { "$it · " } ?: ""
    val time = RuFormats.feedPostTime(p.createdAt)
    return family + time
}
