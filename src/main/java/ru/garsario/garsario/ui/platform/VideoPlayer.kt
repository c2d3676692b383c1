/*
 * Provides Compose video playback on the Skia canvas around a VideoPlayerState.
 * rememberVideoPlayerState builds one state per source, calls start with the composition's
 * coroutine scope and release on dispose, and forwards window focus after each recomposition.
 * VideoPlayer installs the end and progress callbacks, applies the muted and loop flags, and hands
 * the state to VideoSurface. VideoSurface redraws when frameNo changes and scales the current
 * frame to fit or fill its box. VideoControls is a separate row that reads position, duration,
 * play and mute flags from the same state and drives it through toggle, seekTo and the muted
 * setter.
 */
package ru.garsario.garsario.ui.platform

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.skiaCanvas
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.io.File
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

/**
 * Создаёт и запоминает [VideoPlayerState] для [source]: плеер запускается при входе
 * в композицию и освобождается при выходе из неё.
 */
@Composable
fun rememberVideoPlayerState(
    source: String?,
    autoplay: Boolean = true,
    muted: Boolean = false,
    rescue: VideoRescue? = null,
): VideoPlayerState {
    // rememberCoroutineScope is tied to this composition, so anything start launches on it is
    // cancelled once this call leaves the composition.
    val scope = rememberCoroutineScope()
    // Пересоздаём плеер при смене источника.
    val state = remember(source) { VideoPlayerState(source, muted, autoplay, rescue) }
    // Сообщаем плееру, в фокусе ли окно.
    val hostFocused = LocalWindowInfo.current.isWindowFocused
    // SideEffect runs after every successful recomposition, so a focus change from LocalWindowInfo
    // reaches the current state even when the state object itself is unchanged.
    SideEffect { state.setHostActive(hostFocused) }
    // Keyed on state: when source changes, onDispose releases the old state before the new one is
    // started, and each state is released exactly once.
    DisposableEffect(state) {
        state.start(scope)
        onDispose { state.release() }
    }
    return state
}

/** Удобная перегрузка для локального файла. */
@Composable
fun rememberVideoPlayerState(
    file: File,
    autoplay: Boolean = true,
    muted: Boolean = false,
    rescue: VideoRescue? = null,
): VideoPlayerState = rememberVideoPlayerState(file.toURI().toString(), autoplay, muted, rescue)

/**
 * Воспроизводит видео одной строкой. Если [state] не передан, создаёт плеер по
 * [source]. Переданный [state] должен быть создан от того же источника.
 *
 * @param loop зацикливать.
 * @param onEnded конец видео.
 * @param onProgress прогресс: (позиция, длительность) мс.
 * @param muted если не null — задаёт mute у [state].
 * @param state внешнее состояние плеера (например, для [VideoControls]).
 * @param contentScale Crop/FillBounds — заполнить с обрезкой краёв, иначе вписать целиком.
 */
@Composable
fun VideoPlayer(
    source: String?,
    modifier: Modifier = Modifier,
    autoplay: Boolean = true,
    muted: Boolean? = null,
    loop: Boolean = false,
    onEnded: () -> Unit = {},
    onProgress: (Long, Long) -> Unit = { _, _ -> },
    state: VideoPlayerState = rememberVideoPlayerState(source, autoplay, muted ?: false),
    contentScale: ContentScale = ContentScale.Fit,
) {
    // rememberUpdatedState lets the callbacks installed once below call the newest lambdas, even
    // when the caller passes fresh ones on every recomposition, without restarting the effect.
    val endedState = rememberUpdatedState(onEnded)
    val progressState = rememberUpdatedState(onProgress)
    // Runs only when state changes; the wrappers read endedState and progressState at call time
    // rather than capturing the first lambdas.
    LaunchedEffect(state) {
        state.onEnded = { endedState.value() }
        state.onProgress = { p, d -> progressState.value(p, d) }
    }
    // A null muted leaves the state's mute as it is, so VideoControls can toggle it freely. A
    // non-null value is reapplied whenever it or the state changes.
    LaunchedEffect(state, muted) { muted?.let { state.muted = it } }
    // loop is pushed into the state on start and again on every change of the argument.
    LaunchedEffect(state, loop) { state.loop = loop }
    VideoSurface(state, modifier, contentScale)
}

/** Перегрузка для локального файла. */
@Composable
fun VideoPlayer(
    file: File,
    modifier: Modifier = Modifier,
    autoplay: Boolean = true,
    muted: Boolean? = null,
    loop: Boolean = false,
    onEnded: () -> Unit = {},
    onProgress: (Long, Long) -> Unit = { _, _ -> },
    state: VideoPlayerState = rememberVideoPlayerState(file, autoplay, muted ?: false),
    contentScale: ContentScale = ContentScale.Fit,
) = VideoPlayer(
    source = file.toURI().toString(),
    modifier = modifier, autoplay = autoplay, muted = muted, loop = loop,
    onEnded = onEnded, onProgress = onProgress, state = state, contentScale = contentScale,
)

/** Холст с текущим кадром; размер области передаётся в [VideoPlayerState]. */
@Composable
private fun VideoSurface(
    state: VideoPlayerState,
    modifier: Modifier,
    contentScale: ContentScale,
) {
    // FillBounds is handled like Crop: the frame keeps its aspect ratio and is cut at the edges
    // instead of being stretched. Every other ContentScale fits the whole frame.
    val crop = contentScale == ContentScale.Crop || contentScale == ContentScale.FillBounds
    Canvas(
        modifier
            .fillMaxSize()
            .onSizeChanged { state.setBox(it.width, it.height) },
    ) {
        @Suppress("UNUSED_EXPRESSION") state.frameNo   // перерисовка по приходу нового кадра
        // Until the state has a frame, nothing is drawn and the canvas stays empty.
        val img = state.frame ?: return@Canvas
        val iw = img.width.toFloat()
        val ih = img.height.toFloat()
        // Fit — целиком (scale = min), Crop — заполнить, обрезав края (scale = max).
        val k = if (crop) maxOf(size.width / iw, size.height / ih)
            else minOf(size.width / iw, size.height / ih)
        // Example: a 1920x1080 frame in an 800x800 box. Fit takes k = min(0.4167, 0.7407) =
        // 0.4167, giving dw = 800, dh = 450, left = 0, top = 175. Crop takes k = 0.7407, giving dw
        // ≈ 1422, dh = 800, left ≈ -311, top = 0.
        val dw = iw * k
        val dh = ih * k
        val left = (size.width - dw) / 2f
        val top = (size.height - dh) / 2f
        // Drawing goes directly to the Skia canvas so the frame image can be passed to
        // drawImageRect with linear filtering. The save/restore pair keeps the clip from affecting
        // later drawing.
        val sc = drawContext.canvas.skiaCanvas
        sc.save()
        sc.clipRect(Rect.makeWH(size.width, size.height))   // обрезать край кадра при Crop
        sc.drawImageRect(
            img, Rect.makeWH(iw, ih), Rect.makeXYWH(left, top, dw, dh),
            FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE), null, true,
        )
        sc.restore()
    }
}

/**
 * Панель управления: пуск/пауза, позиция / длительность, ползунок перемотки и звук —
 * на полупрозрачной чёрной подложке.
 */
@Composable
fun VideoControls(
    state: VideoPlayerState,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
) {
    // Пока тянем ползунок — показываем его позицию, а не дёрганый поток позиций.
    var dragging by remember(state) { mutableStateOf(false) }
    var dragValue by remember(state) { mutableFloatStateOf(0f) }
    val duration = state.durationMs
    // While dragging, the time shown comes from the slider instead of the state: a dragValue of
    // 0.25 on a 200000 ms video shows 50000 ms.
    val shown = if (dragging) (dragValue * duration).toLong() else state.positionMs

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A finished video counts as not playing even if playWhenReady is still true, so the
        // button shows replay in that case.
        val playingNow = state.playWhenReady && !state.ended
        IconButton(onClick = state::toggle, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
            Icon(
                imageVector = when {
                    // ended is checked before playingNow, so replay always wins over pause and
                    // play.
                    state.ended -> XionIcons.replay
                    playingNow -> XionIcons.pause
                    else -> XionIcons.playArrow
                },
                contentDescription = when {
                    state.ended -> "Сначала"
                    playingNow -> "Пауза"
                    else -> "Играть"
                },
                tint = tint,
            )
        }

        // Позиция / длительность моноширинным шрифтом.
        Text(
            text = "${RuFormats.voiceDuration(shown)} / ${RuFormats.voiceDuration(duration)}",
            color = tint,
            style = MaterialTheme.typography.labelLarge.copy(fontFamily = FontFamily.Monospace),
        )
        Spacer(Modifier.width(12.dp))

        // Ползунок перемотки
        val fraction = if (duration > 0L) (shown.toFloat() / duration).coerceIn(0f, 1f) else 0f
        // fraction is clamped to 0..1 and falls to 0 when duration is zero or unknown, which
        // avoids a division by zero; the slider is disabled in that case as well. onValueChange
        // only records the drag. The seek is sent once, in onValueChangeFinished, using the last
        // dragValue, after which the position shown goes back to state.positionMs.
        Slider(
            value = fraction,
            onValueChange = { dragging = true; dragValue = it },
            onValueChangeFinished = {
                if (duration > 0L) state.seekTo((dragValue * duration).toLong())
                dragging = false
            },
            enabled = duration > 0L,
            modifier = Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand),
            colors = SliderDefaults.colors(
                thumbColor = tint, activeTrackColor = tint, inactiveTrackColor = tint.copy(alpha = 0.3f),
            ),
        )
        Spacer(Modifier.width(4.dp))

        // Toggles the same muted field that VideoPlayer writes when it is given a non-null muted.
        // A later change of that argument therefore overrides this toggle.
        IconButton(onClick = { state.muted = !state.muted }, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
            Icon(
                imageVector = if (state.muted) XionIcons.volumeOff else XionIcons.volumeUp,
                contentDescription = if (state.muted) "Включить звук" else "Выключить звук",
                tint = tint,
            )
        }
    }
}
