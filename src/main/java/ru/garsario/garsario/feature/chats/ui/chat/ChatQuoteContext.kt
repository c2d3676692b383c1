package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Cited-anchor routing for a chat thread, bundled so the thread's message-list
 * call sites take ONE parameter. [invalidations] signals when this context goes stale;
 * [allowed] decides whether this member may navigate a citation.
 */
internal data class ChatQuoteContext(
    val resolver: ChatQuoteResolver,
    val scope: QuoteScope,
    /** the CURRENT scope at dispatch-read time. */
    val current: () -> QuoteScope,
    /** may this member navigate a citation in this thread? */
    val allowed: (QuoteScope, String) -> Boolean,
    val invalidations: Flow<Unit>,
)

/** The quote context of the chat whose rows are being drawn; null outside a chat. */
internal val LocalChatQuoteContext = staticCompositionLocalOf<ChatQuoteContext?> { null }

/**
 * The quoted part of a reply: author and text of the answered message. The text comes with the
 * reply; when it has none, the source is resolved through [LocalChatQuoteContext] and its
 * attachment is named instead.
 */
@Composable
internal fun SentQuoteAttachmentPreview(
    m: ChatMessage,
    modifier: Modifier,
    clickable: Boolean,
    fg: Color,
) {
    val context = LocalChatQuoteContext.current
    val id = m.replyToId
    val source = remember(context?.scope, id) { mutableStateOf<ChatMessage?>(null) }
    if (context != null && id != null && !m.replyToDeleted) {
        LaunchedEffect(context.scope, id) {
            source.value = context.resolver.resolve(context.scope, id, context.current, context.allowed)
            QuoteInvalidationWatcher(context, Ref.LongRef(), source, context.scope, id).watch()
        }
    }
    val quoted = source.value
    val author = m.replyToSender ?: quoted?.senderName
    val text = when {
        m.replyToDeleted -> "Сообщение удалено"
        !m.replyToText.isNullOrBlank() -> m.replyToText.replace('\n', ' ')
        quoted != null -> ChatPins.preview(quoted)
        else -> "Сообщение"
    }
    Column(modifier.semantics { if (!clickable) contentDescription = "Цитата: $text" }) {
        if (!author.isNullOrBlank()) {
            Text(author, color = fg, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        Text(text, color = fg.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A message shown ahead of sending it on (the share sheet's forwarded messages): author, text,
 * and a line naming its attachments.
 */
@Composable
internal fun ChatAttachmentPreview(
    senderName: String,
    text: String?,
    attachments: List<Attachment>,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        if (senderName.isNotBlank()) {
            Text(senderName, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        if (!text.isNullOrBlank()) {
            Text(text.replace('\n', ' '), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (attachments.isNotEmpty()) {
            val names = attachments.joinToString(", ") { a ->
                when (a.kind) {
                    "image" -> "Фото"
                    "video" -> "Видео"
                    "audio", "voice" -> "Голосовое сообщение"
                    else -> a.name?.takeIf { it.isNotBlank() } ?: "Файл"
                }
            }
            Text(names, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
