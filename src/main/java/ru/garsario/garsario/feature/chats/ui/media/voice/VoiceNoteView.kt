/*
 * Draws a voice-note bubble bound to one shared voice player and shows that player's state for a
 * single note key. VoiceNote reads the player's state for its key and works out the duration,
 * position and progress. It passes these to VoiceControl for play and pause, to Waveform for
 * drawing and gestures, and to a speed button or sender badge. While the user drags, Waveform
 * reports fractions through onScrub; VoiceNote keeps them in dragFraction, which replaces the
 * shown progress. On release the fraction is committed through seekVoiceNote into player.seek.
 * voiceAccent picks an accent that stands out from the bubble fill, and voiceSpeedLabel formats
 * the current speed.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.LocalVoiceListenedColor
import ru.garsario.garsario.feature.chats.ui.media.common.playbackUri
import ru.garsario.garsario.feature.chats.ui.media.common.quickTapAt
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.controlGlass
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton
import kotlin.math.max
import kotlin.math.min

/// Voice-note bubble: circle play button, waveform with drag scrub, duration and
/// playback speed.
@Composable
fun VoiceNote(
    att: Attachment,
    playbackKey: String = att.url,
    modifier: Modifier = Modifier,
    listened: Boolean = false,
    onPlayStarted: () -> Unit = {},
    senderAvatar: String? = null,
    senderName: String = "",
    // The bubble's fill; the accent switches to a colour that contrasts with it.
    bubbleColor: Color? = null,
    senderUserId: String? = null,
) {
    val player = rememberChatMedia().voicePlayer()

    // Lifecycle-safe observation of this note's slice of the shared player state.
    val stateFlow =
        remember(player, playbackKey) {
            // Every note maps the same player flow down to its own slice, and distinctUntilChanged
            // drops repeats, so this bubble recomposes only when its own slice changes.
            player.state.map { it.forNote(playbackKey) }.distinctUntilChanged()
        }
    // The initial value is read from player.state.value right away, so the first frame already
    // shows the current slice instead of a default.
    val st by stateFlow.collectAsStateWithLifecycle(player.state.value.forNote(playbackKey))
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This is keyed on att.url, not playbackKey. When it is null, both the play button and seeking
    // do nothing.
    val playableUrl = remember(att.url) { att.playbackUri() }

    val bars =
        remember(playbackKey, att.waveform) {
            // Bars are rebuilt only when the key or the waveform changes; changes to other
            // attachment fields don't rebuild them.
            MediaRules.barsFor(att.copy(url = playbackKey))
        }
    // A note that is not live shows position 0 and the attachment's own duration, whatever the
    // player is doing elsewhere.
    val live = st.key == playbackKey
    // Example: if live but the player still reports durationMs 0, the attachment's durationMs is
    // used, and 0 if that is null.
    val totalMs = if (live && st.durationMs > 0L) st.durationMs else (att.durationMs ?: 0L)
    val positionMs = if (live) st.positionMs else 0L
    // Drag scrub: a live fraction while dragging, committed through a seek on release.
    var dragFraction by remember(playbackKey) { mutableStateOf<Double?>(null) }
    // While dragging, the drag fraction replaces the player's progress, so the thumb follows the
    // finger without waiting for a seek.
    val fraction = dragFraction ?: MediaRules.playbackProgress(positionMs, totalMs)
    // Example: totalMs 30000 with a drag at 0.25 shows 7500 ms.
    val shownMs = dragFraction?.let { (totalMs * it).toLong() } ?: MediaRules.shownDurationMs(positionMs, totalMs)
    val isPlaying = live && st.playing
    val handlePlayStarted by rememberUpdatedState(onPlayStarted)
    // The effect restarts whenever live, playing or buffering changes. It fires onPlayStarted once
    // real playback is running (not buffering), and only when the player's sequence doesn't
    // contain this key. rememberUpdatedState lets it call the newest callback without restarting.
    LaunchedEffect(live, isPlaying, st.buffering) {
        if (live && isPlaying && !st.buffering && !player.sequenceContains(playbackKey)) {
            handlePlayStarted()
        }
    }
    // The failure text shows only while this note is not the live one.
    val failed = !live && st.failedKey == playbackKey

    val ink = LocalContentColor.current
    val listenedBlue = LocalVoiceListenedColor.current
    // Without a bubble colour the listened colour is used as is, with no contrast check.
    val accent =
        bubbleColor
            ?.let { voiceAccent(listenedBlue, it) }
            ?: listenedBlue
    // Bars take the accent only after the note has been listened to; until then they use the
    // content colour.
    val wave = if (listened) accent else ink
    Row(
        modifier = modifier.widthIn(min = 200.dp, max = 240.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The control's glass surface falls back to the theme surface when no bubble colour is
        // given.
        val controlSurface = bubbleColor ?: MaterialTheme.colorScheme.surface
        VoiceControl(
            playing = isPlaying,
            buffering = st.buffering,
            listened = listened,
            foreground = ink,
            accent = accent,
            surface = controlSurface,
            onClick = { playableUrl?.let { player.toggle(playbackKey, it, lifecycle) } },
        )
        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) {
            // Taps and drags come back as fractions from 0 to 1. onScrub only updates the display,
            // and onSeek moves the player.
            Waveform(
                bars = bars,
                progress = fraction,
                color = wave,
                thumbColor = accent,
                onSeek = { f -> seekVoiceNote(playableUrl, player, playbackKey, totalMs, lifecycle, f) },
                onScrub = { dragFraction = it },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .semantics(mergeDescendants = false) { contentDescription = MediaRules.label(att) },
            )
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    XionIcons.mic,
                    contentDescription = if (listened) "Прослушано" else null,
                    modifier = Modifier.size(14.dp),
                    tint = if (listened) wave else ink.copy(alpha = 0.7f),
                )
                Spacer(Modifier.width(3.dp))
                // Tabular figures keep the duration text from shifting width while the digits
                // change.
                Text(
                    if (failed) "Не удалось воспроизвести" else RuFormats.voiceDuration(shownMs),
                    style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
                    color = ink,
                    maxLines = 1,
                )
            }
        }
        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            // The speed button shows only for the live note; any other note shows the sender
            // avatar with a mic badge.
            if (live) {
                // The label comes from the player's speed, so each tap on cycleSpeed shows its new
                // value on the next state emission.
                val speedLabel = voiceSpeedLabel(st.speed)
                TextButton(
                    onClick = { player.cycleSpeed() },
                    modifier =
                        Modifier
                            .size(48.dp)
                            .semantics(mergeDescendants = false) {
                                contentDescription = "Скорость воспроизведения $speedLabel. Изменить скорость"
                            },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        speedLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = ink,
                        maxLines = 1,
                    )
                }
            } else {
                // The sender's avatar with the mic glyph as a small accented badge; the avatar
                // is hidden when the bubble carries no sender.
                if (senderAvatar != null || senderName.isNotBlank()) {
                    // The avatar is drawn only when the bubble carries an avatar url or a
                    // non-blank name.
                    UserAvatar(
                        url = senderAvatar,
                        name = senderName,
                        size = 34.dp,
                        userId = senderUserId,
                    )
                }
                // The badge is drawn in this branch whether or not an avatar is shown, always at
                // the bottom-end corner of the 48 dp box.
                Icon(
                    XionIcons.mic,
                    contentDescription = if (listened) "Прослушано" else "Голосовое сообщение",
                    modifier = Modifier.size(16.dp).align(Alignment.BottomEnd),
                    tint = accent,
                )
            }
        }
    }
}

/// Round play/pause control; shows a spinner while playback is buffering.
@Composable
fun VoiceControl(
    playing: Boolean,
    buffering: Boolean,
    listened: Boolean,
    foreground: Color,
    accent: Color,
    surface: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While playing and buffering, the glass tint uses the foreground colour to match the spinner;
    // otherwise it uses the accent once listened.
    IconButton(
        onClick = onClick,
        modifier =
            modifier
                .size(48.dp)
                .clip(CircleShape)
                .controlGlass(
                    surface,
                    if (playing && buffering) foreground else if (listened) accent else foreground,
                )
                .semantics { contentDescription = if (playing) "Пауза" else "Воспроизвести" },
    ) {
        // The spinner needs both flags, so a paused note that is still buffering shows the play
        // arrow.
        if (playing && buffering) {
            CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = foreground,
                strokeWidth = 3.dp,
            )
        } else {
            Icon(
                if (playing) XionIcons.pause else XionIcons.playArrow,
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = if (listened) accent else foreground,
            )
        }
    }
}

/// Waveform bars with a progress thumb; a quick tap seeks, a horizontal drag scrubs and
/// seeks on release.
@Composable
private fun Waveform(
    bars: List<Double>,
    progress: Double,
    color: Color,
    thumbColor: Color,
    onSeek: (Double) -> Unit,
    onScrub: (Double?) -> Unit,
    modifier: Modifier,
) {
    // pointerInput(Unit) never restarts, so the gesture code reads these updated holders to reach
    // the current callbacks and the totalMs they capture.
    val seekNow by rememberUpdatedState(onSeek)
    val scrubNow by rememberUpdatedState(onScrub)
    Box(
        modifier
            .quickTapAt { x, width -> seekNow(MediaRules.seekFraction(x, width)) }
            .pointerInput(Unit) {
                // Holds the latest drag fraction between callbacks. onDragStart resets it, so a
                // value from an earlier gesture never leaks into a new one.
                var last = 0.0
                // Drag end clears the scrub before seeking to the last fraction. Cancel only
                // clears it, so the display falls back to the player's position.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        last = MediaRules.seekFraction(offset.x, size.width.toFloat())
                        scrubNow(last)
                    },
                    onDragEnd = {
                        scrubNow(null)
                        seekNow(last)
                    },
                    onDragCancel = { scrubNow(null) },
                ) { change, _ ->
                    change.consume()
                    last = MediaRules.seekFraction(change.position.x, size.width.toFloat())
                    scrubNow(last)
                }
            }
            .semantics {
                // Accessibility services see progress on a 0 to 1 range, and setProgress clamps
                // any requested value into that range before seeking.
                progressBarRangeInfo = ProgressBarRangeInfo(progress.toFloat(), 0f..1f)
                setProgress { v ->
                    seekNow(v.toDouble().coerceIn(0.0, 1.0))
                    true
                }
            },
    ) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(26.dp)
                .align(Alignment.Center),
        ) {
            val n = bars.size
            // An empty waveform returns from the whole drawing block, so the thumb is not drawn
            // either.
            if (n == 0) return@Canvas
            val gap = 1.2.dp.toPx()
            // Gaps are taken out first and the rest is split evenly. Example: width 200 px, 40
            // bars and 3 px gaps give (200 - 117) / 40 ≈ 2.08 px per bar. Each bar is at least 1
            // px wide.
            val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(1f)
            val radius = CornerRadius(2.dp.toPx())
            bars.forEachIndexed { i, v ->
                val h = MediaRules.barHeightDp(v).dp.toPx().coerceAtMost(size.height)
                drawRoundRect(
                    color = if (MediaRules.barFilled(i, n, progress)) color else color.copy(alpha = 0.3f),
                    topLeft = Offset(i * (barW + gap), (size.height - h) / 2f),
                    size = Size(barW, h),
                    cornerRadius = radius,
                )
            }
            // The thumb's x is clamped to lie between its radius and width minus radius, so the
            // circle stays inside. The upper bound is raised to at least the radius so coerceIn
            // never gets a reversed range, which would throw.
            drawCircle(
                color = thumbColor,
                radius = 3.dp.toPx(),
                center =
                    Offset(
                        (size.width * VoicePlaybackRules.fraction(progress).toFloat()).coerceIn(
                            3.dp.toPx(),
                            (size.width - 3.dp.toPx()).coerceAtLeast(3.dp.toPx()),
                        ),
                        size.height / 2,
                    ),
            )
        }
    }
}

/**
 * Only the exact normalized values 1.5 and 2.0 get their own labels, written with a decimal comma;
 * any other speed shows as 1×.
 */
fun voiceSpeedLabel(speed: Double): String =
    when (VoicePlaybackRules.speed(speed)) {
        1.5 -> "1,5×"
        2.0 -> "2×"
        else -> "1×"
    }

/// The first candidate with a contrast ratio of at least 3 against [background], otherwise a
/// dark or light blue depending on the background's luminance.
fun voiceAccent(blue: Color, background: Color): Color {
    // This is the standard WCAG contrast ratio. Example: luminances 1.0 and 0.25 give 1.05 / 0.30
    // = 3.5, which passes; 1.0 and 0.4 give 1.05 / 0.45 ≈ 2.33, which fails.
    fun contrast(a: Color): Float {
        val l1 = a.luminance()
        val l2 = background.luminance()
        return (max(l1, l2) + 0.05f) / (min(l1, l2) + 0.05f)
    }
    // Candidates are tried in order: the given blue first, then the two fixed colours.
    return listOf(blue, Color(0xFF80D8FF), Color(0xFF005A9C)).firstOrNull { contrast(it) >= 3f }
        ?: if (background.luminance() > 0.5f) Color(0xFF003B70) else Color(0xFFB3E5FC)
}

/// Seeks the shared player; a no-op without a playable url.
private fun seekVoiceNote(
    url: String?,
    player: VoicePlayer,
    key: String,
    total: Long,
    lifecycle: Lifecycle,
    fraction: Double,
) {
    if (url == null) return
    // The total passed on is the one VoiceNote worked out, which is the attachment's duration when
    // the note is not live.
    player.seek(key, url, fraction, total, lifecycle)
}
