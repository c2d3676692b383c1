/*
 * Turns chat message text into a body with its HEON links removed, plus a list of link cards, and
 * then draws those cards. heonLinkContent keeps only the links ChatLinks finds that point at the
 * HEON host. It builds one card per distinct URL, titled from the line before the link or a
 * fallback, and cuts every matched link out of the text. HeonLinkCards draws each card as a
 * clickable surface that opens the card's URL through the platform URI handler.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import java.net.URI

import ru.garsario.garsario.feature.channels.ChannelLinks
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

fun heonLinkContent(text: String): HeonLinkContent {
    // Only plain https links to the HEON host, without user info or explicit port, become cards.
    val links = ChatLinks.find(text).filter { link ->
        runCatching {
            URI(link.url).let { uri ->
                uri.scheme.equals("https", true) &&
                    uri.host.equals("heon.example", true) &&
                    uri.rawUserInfo == null &&
                    uri.port == -1
            }
        }.getOrDefault(false)
    }
    // A URL that appears twice gives a single card, but the body removal below still cuts every
    // occurrence, because it works on links, not on the distinct list.
    val cards = links.distinctBy { it.url }.map { link ->
        val channelId = ChannelLinks.channelId(link.url)
        // The last line before the link may serve as the channel title.
        val rawTitle = text.take(link.start).trim().lineSequence().lastOrNull().orEmpty()
        val title = when {
            channelId != null && rawTitle.isNotBlank() && rawTitle.length <= 100 && ChatLinks.find(rawTitle).isEmpty() -> rawTitle
            channelId != null -> "Канал HEON"
            else -> "Ссылка HEON"
        }
        HeonLinkCard(link.url, channelId, title)
    }
    // Remove links from the end so earlier offsets stay valid.
    val body = links.asReversed().fold(text) { current, link ->
        current.removeRange(link.start, link.end)
    }.trim()
    // The body may be empty when the message held nothing but HEON links.
    return HeonLinkContent(body, cards)
}

@Composable
fun HeonLinkCards(cards: List<HeonLinkCard>, interactive: Boolean = true) {
    val uriHandler = LocalUriHandler.current
    val colors = MaterialTheme.colorScheme
    // Each click lambda is remembered per handler and card, so it stays the same across
    // recompositions. runCatching swallows any failure to open the URI.
    cards.forEach { card ->
        Surface(
            onClick = remember(uriHandler, card) { { runCatching { uriHandler.openUri(card.url) } } },
            interactive = interactive,
            shape = RoundedCornerShape(14.dp),
            color = colors.surface.copy(alpha = 0.90f),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(42.dp).background(colors.primaryContainer, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Whether channelId is present picks the newspaper icon and the channel
                        // wording here and in both labels below; all other links get the generic
                        // link icon.
                        Icon(
                            if (card.channelId != null) XionIcons.newspaper else XionIcons.link,
                            null,
                            tint = colors.onPrimaryContainer
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the two text lines whatever width is left after the icon
                    // and the spacer.
                    Column(Modifier.weight(1f)) {
                        Text(card.title, style = MaterialTheme.typography.titleSmall, color = colors.onSurface)
                        Text(
                            if (card.channelId != null) "Канал · HEON" else "HEON",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.onSurfaceVariant
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // SpaceBetween pushes the action label and the arrow icon to opposite ends of this
                // row.
                Row(
                    Modifier.fillMaxWidth()
                        .background(colors.primaryContainer, RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (card.channelId != null) "Открыть канал" else "Открыть в HEON",
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onPrimaryContainer
                    )
                    Icon(XionIcons.arrowForward, null, Modifier.size(18.dp), tint = colors.onPrimaryContainer)
                }
            }
        }
    }
}
