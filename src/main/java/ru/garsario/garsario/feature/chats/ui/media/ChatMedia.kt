/*
 * Exposes the chat media composables as thin wrappers that forward their arguments to
 * implementation functions: an attach picker, a voice recorder with its button and recording bar,
 * an emoji panel and a view for message attachments. The voice button and the recording bar each
 * take a VoiceRecorderState, the type that rememberVoiceRecorder returns.
 */
package ru.garsario.garsario.feature.chats.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachButtonImpl
import ru.garsario.garsario.feature.chats.ui.media.emoji.EmojiPanelImpl
import ru.garsario.garsario.feature.chats.ui.media.view.MessageAttachmentsImpl
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceRecordButtonImpl
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceRecordingBarImpl
import ru.garsario.garsario.feature.chats.ui.media.voice.rememberVoiceRecorderImpl

/**
 * Overload for callers that only want attachments. Recipient is fixed to null, and remember keyed
 * on onReady keeps the same adapter lambda across recompositions until onReady changes. If two
 * media arrive holding 3 and 1 attachments, onReady runs twice, first with 3 and then with 1.
 */
@Composable
fun AttachButton(
    enabled: Boolean,
    onReady: (List<Attachment>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Вложения каждого готового медиа передаются в onReady по отдельности.
    val onMedia: (List<OutgoingMedia>) -> Unit =
        remember(onReady) {
            { list -> list.forEach { onReady(it.attachments) } }
        }
    // onOpen is not passed here, so the default from AttachButtonImpl applies.
    AttachButtonImpl(enabled = enabled, recipient = null, onSend = onMedia, modifier = modifier)
}

/**
 * The default onOpen is a remembered no-op, so the same lambda instance is kept between
 * recompositions.
 */
@Composable
fun AttachButton(
    enabled: Boolean,
    recipient: String?,
    onSend: (List<OutgoingMedia>) -> Unit,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = remember { {} },
) {
    AttachButtonImpl(
        enabled = enabled,
        recipient = recipient,
        onSend = onSend,
        modifier = modifier,
        onOpen = onOpen,
    )
}

/** Запись голосовых сообщений. */
@Composable
fun rememberVoiceRecorder(onRecorded: (Attachment) -> Unit): VoiceRecorderState =
    rememberVoiceRecorderImpl(onRecorded = onRecorded)

/**
 * Reads the VoiceRecorderState it is given and holds no recorder of its own.
 */
@Composable
fun VoiceRecordButton(
    state: VoiceRecorderState,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) = VoiceRecordButtonImpl(state = state, enabled = enabled, modifier = modifier)

/**
 * Draws from the VoiceRecorderState passed in, the same type the record button reads.
 */
@Composable
fun VoiceRecordingBar(
    state: VoiceRecorderState,
    modifier: Modifier = Modifier,
) = VoiceRecordingBarImpl(state = state, modifier = modifier)

/** Панель эмодзи. */
@Composable
fun EmojiPanel(
    onEmoji: (String) -> Unit,
    modifier: Modifier = Modifier,
) = EmojiPanelImpl(onEmoji = onEmoji, modifier = modifier)

/**
 * Отображение вложений сообщения. With [overlayFooter] the [footer] is drawn over the media
 * instead of by the bubble.
 */
@Composable
fun MessageAttachments(
    message: ChatMessage,
    mine: Boolean,
    modifier: Modifier = Modifier,
    overlayFooter: Boolean = false,
    footer: (@Composable () -> Unit)? = null,
) = MessageAttachmentsImpl(message = message, mine = mine, modifier = modifier, overlayFooter = overlayFooter, footer = footer)
