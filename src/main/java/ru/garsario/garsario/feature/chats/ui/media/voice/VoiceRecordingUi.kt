/*
 * Connects a voice-message recorder to Compose. A remembered VoiceRecorderState is paired with a
 * VoiceRecorderController, and both the record button and the recording bar only read that state
 * and forward clicks to it or to its controller. Callbacks and the controller reference are
 * reattached after each committed composition, so the latest onRecorded lambda is used without
 * rebuilding the controller. The bar shows elapsed time and a right-aligned live waveform, and
 * offers cancel, pause/resume and send.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.controlGlass
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.platform.BackHandler

@Composable
fun rememberVoiceRecorderImpl(onRecorded: (Attachment) -> Unit): VoiceRecorderState {
    // The media helpers are captured inside lambdas, so the outbox directory and stash call are
    // reached only when the controller invokes them.
    val media = rememberChatMedia()
    val scope = rememberCoroutineScope()
    val state = remember { VoiceRecorderState() }
    // The controller is built once, so it must not capture onRecorded directly; this delegate
    // always yields the newest lambda passed by the caller.
    val stableOnRecorded by rememberUpdatedState(onRecorded)
    // Keyed on state, which is itself remembered without keys, so one controller lives as long as
    // this call stays in composition and keeps the first coroutine scope.
    val controller = remember(state) {
        VoiceRecorderController(
            state = state,
            scope = scope,
            createEngine = { JavaSoundRecorderEngine() },
            outboxDir = { media.outboxFiles().dir() },
            stash = { path, name -> media.outboxFiles().stash(path, name) },
        )
    }
    // Runs after every successful composition, so these assignments repeat harmlessly. Publishing
    // state.controller here means it stays null until the first composition commits.
    SideEffect {
        controller.onRecorded = { stableOnRecorded(it) }
        // Errors surface through state.snack, which the MediaSnackPopup in both the button and the
        // bar displays.
        controller.onError = { state.snack.show(it) }
        state.controller = controller
    }
    // When this leaves composition, the controller and state are torn down through
    // VoiceRecorderDisposable.
    DisposableEffect(controller) { VoiceRecorderDisposable(controller, state) }
    return state
}

@Composable
fun VoiceRecordButtonImpl(
    state: VoiceRecorderState,
    enabled: Boolean,
    modifier: Modifier,
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The safe call makes a tap before the controller is published do nothing.
        IconButton(
            onClick = { state.controller?.start() },
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .controlGlass(
                    surface = MaterialTheme.colorScheme.surface,
                    foreground = MaterialTheme.colorScheme.onSurface,
                )
                .testTag("voice-microphone-094"),
            enabled = enabled,
        ) {
            Icon(XionIcons.micNone, contentDescription = "Записать голосовое сообщение")
        }
        MediaSnackPopup(state.snack)
    }
}

@Composable
fun VoiceRecordingBarImpl(
    state: VoiceRecorderState,
    modifier: Modifier,
) {
    // Back is intercepted only while recording, and it discards the recording instead of leaving
    // the screen.
    BackHandler(enabled = state.recording) { state.cancel() }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Pause an active recording when the window loses focus.
    LaunchedEffect(windowFocused, state.recording) {
        // For example, if focus is lost while recording and not paused, the recording is paused
        // once. When focus returns, the effect restarts but the condition is false, so the
        // recording stays paused until the user resumes.
        if (!windowFocused && state.recording && !state.paused) state.togglePause()
    }
    val scheme = MaterialTheme.colorScheme
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .testTag("voice-recording-094"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Formatted once and reused for the visible text and the accessibility
                // description, so the two always match.
                val elapsedText = RuFormats.voiceDuration(state.elapsedMs)
                // The tnum font feature gives digits equal width, so the timer does not shift as
                // its digits change.
                Text(
                    text = elapsedText,
                    modifier = Modifier
                        .testTag("voice-timer-094")
                        .semantics {
                            contentDescription = (if (state.paused) "Запись приостановлена" else "Идёт запись…") + " " + elapsedText
                        },
                    style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"),
                    fontWeight = FontWeight.SemiBold,
                    color = scheme.onSurface,
                )
                Spacer(Modifier.width(12.dp))
                Canvas(
                    modifier = Modifier
                        .weight(1f)
                        .size(48.dp)
                        .testTag("voice-waveform-094"),
                ) {
                    // At most the newest 64 samples are drawn. The slot width is always width/64,
                    // even when fewer samples exist, so bars keep a fixed spacing.
                    val samples = state.liveWaveform.takeLast(64)
                    val stepX = size.width / 64f
                    // Bars are placed from the right edge inward. For a width of 320px, stepX is
                    // 5. With 64 samples the newest bar is at 317.5 and the oldest at 2.5; with 10
                    // samples only the rightmost 50px are filled.
                    samples.forEachIndexed { index, amplitude ->
                        val x = size.width - (samples.size - index - 0.5f) * stepX
                        val fraction = amplitude.toFloat().coerceIn(0f, 1f)
                        // The amplitude is clamped to 0..1, and each half-bar reaches at most 45%
                        // of the height, so a full bar spans 90% of it. The 1dp floor keeps silent
                        // samples visible.
                        val half = (fraction * size.height * 0.45f).coerceAtLeast(1.dp.toPx())
                        // The stroke takes 60% of the slot, leaving a gap between bars, and the
                        // colour dims to onSurfaceVariant while paused.
                        drawLine(
                            color = if (state.paused) scheme.onSurfaceVariant else scheme.onSurface,
                            start = Offset(x, size.height / 2 - half),
                            end = Offset(x, size.height / 2 + half),
                            strokeWidth = (stepX * 0.6f).coerceAtLeast(1.dp.toPx()),
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().testTag("voice-actions-094"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel goes through the state rather than the controller, the same path the back
                // handler uses.
                IconButton(
                    onClick = { state.cancel() },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .controlGlass(scheme.surface, scheme.onSurface),
                ) { Icon(XionIcons.deleteOutline, contentDescription = "Отменить", tint = scheme.onSurface) }
                // A single button toggles pause, and its icon and description follow state.paused.
                IconButton(
                    onClick = { state.togglePause() },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .controlGlass(scheme.surface, scheme.error),
                ) {
                    Icon(
                        if (state.paused) XionIcons.playArrow else XionIcons.pause,
                        contentDescription = if (state.paused) "Продолжить запись" else "Приостановить запись",
                        tint = scheme.error,
                    )
                }
                // Sending is also routed through the nullable controller, so it does nothing until
                // the controller is attached.
                IconButton(
                    onClick = { state.controller?.stopAndSend() },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .controlGlass(scheme.primary, scheme.onPrimary),
                ) { Icon(XionIcons.send, contentDescription = "Отправить", tint = scheme.onPrimary) }
            }
        }
        // The popup is repeated here so that errors raised during recording show while the bar
        // replaces the record button.
        MediaSnackPopup(state.snack)
    }
}
