/*
 * Draws the one-to-one call screen: an audio stage with the peer's avatar, a video main surface, a
 * small movable preview and a hold banner. directVideoRoles pairs a main tile with an optional
 * preview tile, and the two video composables each take one of those tiles. DirectPip keeps its
 * on-screen position in an Animatable. That position follows either a corner index or an override
 * offset set by resizing. Ending a drag clears the override and sends the preview to the nearest
 * corner; dragging a resize handle sets the override and the saved width.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Размер аватара в сцене 1:1. */
private val DIRECT_AVATAR = 164.dp

/** Размеры и отступ маленького превью 1:1. */
internal val PIP_W = 96.dp
/**
 * The PIP_W to PIP_H ratio of 96:136 fixes the preview's aspect: DirectPip stores only a width and
 * derives every height from it with this ratio.
 */
internal val PIP_H = 136.dp
internal val PIP_MARGIN = 12.dp

/** Сцена 1:1 без видео: аватар по центру видимой области с пульсирующим ореолом во время вызова,
 *  приглушение [dim] и строка о выключенном микрофоне собеседника. */
@Composable
fun DirectAudioStage(
    name: String, avatarUrl: String?, calling: Boolean, dim: Boolean,
    peerMuted: Boolean,
    bottomInset: Dp, modifier: Modifier = Modifier,
    peerUserId: String?,
    onRemoteClick: (() -> Unit)? = null,
) {
    BoxWithConstraints(modifier) {
        // Аватар центрируется в области над нижней панелью и ужимается по высоте и ширине, но не меньше 64 dp.
        val area = (maxHeight - bottomInset).coerceAtLeast(0.dp)
        // Example: maxHeight 700, bottomInset 100, maxWidth 360 gives area 600, candidates 164,
        // 330 and 180, so 164 dp; with maxWidth 100 the 50 dp result is raised to 64 dp.
        val avatarSize = minOf(DIRECT_AVATAR, area * 0.55f, maxWidth * 0.5f).coerceAtLeast(64.dp)
        Column(
            Modifier.fillMaxWidth().height(area).alpha(if (dim) 0.38f else 1f),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PendingHalo(calling, Modifier, 0.45f, 2600) {
                // The avatar becomes a clickable button only when onRemoteClick is given;
                // otherwise it stays a plain box with no click semantics.
                Box(
                    if (onRemoteClick == null) Modifier else Modifier.clickable(
                        onClickLabel = "Громкость собеседника",
                        role = Role.Button,
                        onClick = onRemoteClick,
                    ),
                ) {
                    CallAvatar(name, avatarUrl, avatarSize, userId = peerUserId, showPresence = false)
                }
            }
            // Собеседник выключил свой микрофон — показываем это явно.
            if (peerMuted) {
                Spacer(Modifier.height(18.dp)); PeerMutedLine()
            }
        }
    }
}

/** Строка «Микрофон собеседника выключен» под аватаром: значок выключенного микрофона и подпись на тёмной капсуле. */
@Composable
private fun PeerMutedLine() {
    Row(
        Modifier.background(CallColors.labelScrim, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(XionIcons.micOff, null, Modifier.size(20.dp), Color.White)
        Spacer(Modifier.width(6.dp))
        Text("Микрофон собеседника выключен", color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
    }
}

/** Роли плиток 1:1: без видео у [local] главное окно — собеседник, превью нет;
 *  иначе [swapped] меняет местами главное окно и превью. */
fun directVideoRoles(local: CallTile, remote: CallTile, swapped: Boolean): DirectVideoRoles {
    // When the local tile shows no video, swapped is ignored and the remote tile always takes the
    // main surface with no preview.
    if (!local.showsVideo) return DirectVideoRoles(remote, null)
    return if (swapped) DirectVideoRoles(local, remote)
    else DirectVideoRoles(remote, local)
}

/** Главное окно 1:1: видео плитки на всю область или её аватар. [dim] — приглушение. */
@Composable
fun DirectVideoMain(tile: CallTile, dim: Boolean, modifier: Modifier = Modifier, onRemoteClick: (() -> Unit)? = null) {
    // Copying track into a local val lets the null check below smart-cast it for CallVideo.
    val track = tile.track
    Box(
        modifier.then(
            if (onRemoteClick == null) Modifier else Modifier.clickable(
                onClickLabel = "Громкость собеседника",
                role = Role.Button,
                onClick = onRemoteClick,
            ),
        ).background(if (tile.showsVideo) CallColors.background else Color.Transparent)
            .alpha(if (dim) 0.38f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // A tile that claims video but has no track also falls back to the avatar.
        if (tile.showsVideo && track != null) {
            // ключ по id плитки: при смене источника видео создаётся заново.
            key(tile.id, "main") { CallVideo(track, tile.mirror, false, Modifier.fillMaxSize(), true) }
        } else {
            // This avatar uses the fixed 164 dp size, without the fit-to-area shrinking done in
            // DirectAudioStage.
            CallAvatar(tile.name, tile.avatarUrl, size = DIRECT_AVATAR, userId = tile.userId, showPresence = false)
        }
    }
}

/** Маленькое превью 1:1: перетаскивается со снапом в ближайший угол, тап меняет плитки местами,
 *  размер меняется за угловые маркеры (противоположный угол остаётся на месте). */
@Composable
fun DirectPip(tile: CallTile, bottomInset: Dp, onSwap: () -> Unit, onSwitchCamera: () -> Unit, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) {
        val d = LocalDensity.current
        val containerW = maxWidth
        val containerH = maxHeight
        // The width in dp survives recreation through rememberSaveable; it is clamped on each read
        // rather than on write, so a width saved on a larger screen is refitted here.
        val sizeDp = rememberSaveable { mutableFloatStateOf(PIP_W.value) }
        // Ширина превью ограничена свободной областью контейнера с учётом нижней панели.
        val safeW = (maxWidth.value - 2 * PIP_MARGIN.value).coerceAtLeast(48f)
        val safeH = (maxHeight.value - bottomInset.value - 2 * PIP_MARGIN.value).coerceAtLeast(68f)
        // Example: a 360×800 dp container with a 120 dp inset gives safeW 336 and safeH 656;
        // 656×96/136 ≈ 463, so maxW = min(260, 336) = 260 dp. safeH ≥ 68 keeps maxW at 48 dp or
        // more.
        val maxW = minOf(260f, minOf(safeW, safeH * PIP_W.value / PIP_H.value))
        // The lower bound is min(72, maxW) so that coerceIn never gets a minimum above its
        // maximum; with maxW 48 the width is pinned at 48.
        val currentDp = sizeDp.floatValue.coerceIn(minOf(72f, maxW), maxW).dp
        val pipWDp = currentDp
        // Example: a width of 120 dp gives 120×136/96 = 170 dp of height.
        val pipHDp = (pipWDp.value * PIP_H.value / PIP_W.value).dp
        val m = with(d) { PIP_MARGIN.toPx() }
        // Corner offsets are in pixels and leave PIP_MARGIN on each side; the bottom row also sits
        // above bottomInset.
        val right = with(d) { (containerW - pipWDp).toPx() } - m
        val bottom = with(d) { (containerH - bottomInset - pipHDp).toPx() } - m
        // 0 TR,1 TL,2 BR,3 BL
        val corners = listOf(Offset(right, m), Offset(m, m), Offset(right, bottom.coerceAtLeast(m)), Offset(m, bottom.coerceAtLeast(m)))
        // Index into corners; it starts at 0, the top-right corner, and changes only when a drag
        // ends.
        val startCorner = remember { mutableIntStateOf(0) } // 0 TR,1 TL,2 BR,3 BL
        // Seeded from the first composition's top-right corner; later position changes come from
        // the effect and the gesture handlers.
        val pos = remember { Animatable(corners[0], Offset.VectorConverter) }
        val overridePos = remember { mutableStateOf<Offset?>(null) } // позиция после resize; null — превью стоит в углу startCorner
        // The drag callbacks are not suspending, so snapTo and animateTo are launched in this
        // scope.
        val scope = rememberCoroutineScope()
        // The pointerInput(Unit) block is created once; reading corners through this updated state
        // keeps the drag-end snap using current corners after size or container changes.
        val currentCorners by rememberUpdatedState(corners)
        // Reruns when corners move (container or preview size), when the corner index changes, or
        // when a resize writes an override. A resize also changes corners, but because the
        // override is set, the preview snaps to it instead of animating back to a corner.
        LaunchedEffect(corners, startCorner.intValue, overridePos.value) {
            val resized = overridePos.value
            if (resized != null) pos.snapTo(resized) else pos.animateTo(corners[startCorner.intValue])
        }

        val track = tile.track
        // track != null is repeated at the use site because the compiler cannot smart-cast through
        // this boolean.
        val video = tile.showsVideo && track != null
        // Скругление поверх видео — только когда превью показывает видео.
        val floatMod = Modifier
            .offset { IntOffset(pos.value.x.roundToInt(), pos.value.y.roundToInt()) }
            .size(pipWDp, pipHDp)
            .then(if (video) Modifier.roundCornersOverVideo(12f, Color.Black) else Modifier)
            .clip(RoundedCornerShape(12.dp))
            .background(CallColors.tile)
            .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                // перетаскивание; по отпусканию превью уезжает в ближайший угол.
                detectDragGestures(
                    onDragEnd = {
                        val targets = currentCorners
                        val nearest = targets.indices.minBy { (targets[it] - pos.value).getDistanceSquared() }
                        overridePos.value = null
                        startCorner.intValue = nearest
                        scope.launch { pos.animateTo(targets[nearest]) }
                    },
                ) { change, drag ->
                    change.consume()
                    // Each drag delta is applied at once with snapTo. On release, the squared
                    // distance picks the nearest corner: a preview dropped near the bottom-left
                    // lands in index 3.
                    scope.launch { pos.snapTo(pos.value + drag) }
                }
            }
            .clickable(
                onClickLabel = "поменять местами",
                role = Role.Button,
                onClick = onSwap,
            )
        // The content description names the local camera or the peer, so a screen reader can tell
        // which tile the preview holds.
        Box(
            floatMod
                .semantics { contentDescription = if (tile.isLocal) "Ваша камера" else tile.name },
        ) {
            if (video && track != null) {
                key(tile.id, "pip") { CallVideo(track, tile.mirror, true, Modifier.fillMaxSize()) }
            } else {
                // Without video the preview shows a centred 56 dp avatar.
                CallAvatar(tile.name, tile.avatarUrl, size = 56.dp, modifier = Modifier.align(Alignment.Center), userId = tile.userId)
            }
            // Переворот камеры — только для своей плитки с видео.
            if (tile.isLocal && video) SwitchCameraButton(onSwitchCamera, Modifier.align(Alignment.TopStart))
            // Угловые маркеры изменения размера.
            PipHandle.entries.forEach { handle ->
                val bottomLeft = handle == PipHandle.BottomLeft
                // Only the BottomLeft entry gets the ↙ glyph at bottom-start; every other entry is
                // drawn as ↗ at top-end.
                Text(
                    if (bottomLeft) "↙" else "↗",
                    Modifier.align(if (bottomLeft) Alignment.BottomStart else Alignment.TopEnd)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        .size(32.dp)
                        .semantics {
                            contentDescription = if (bottomLeft) "Изменить размер видео: нижний левый угол"
                            else "Изменить размер видео: верхний правый угол"
                        }
                        .pointerInput(maxW, d.density, containerW, containerH, bottomInset) {
                            // The pointerInput keys above restart this detector when the bounds it
                            // reads change. sizeDp and overridePos are state objects read at event
                            // time, so they need no key.
                            detectDragGestures { change, drag ->
                                change.consume()
                                val fromBottomLeft = handle == PipHandle.BottomLeft
                                val minW = minOf(72f, maxW)
                                val oldW = sizeDp.floatValue.coerceIn(minW, maxW)
                                // Drag arrives in pixels; for the bottom-left handle the sign
                                // flips, so dragging left widens the preview.
                                val delta = with(d) { (if (fromBottomLeft) -drag.x else drag.x).toDp().value }
                                // Example at density 2: oldW 120 and a 30 dp drag on the top-right
                                // handle give newW 150, widths 240→300 px and heights 340→425 px.
                                val newW = (oldW + delta).coerceIn(minW, maxW)
                                val oldWPx = with(d) { oldW.dp.toPx() }
                                val newWPx = with(d) { newW.dp.toPx() }
                                val oldHPx = oldWPx * PIP_H.value / PIP_W.value
                                val newHPx = newWPx * PIP_H.value / PIP_W.value
                                // The resize starts from the last override if there is one, else
                                // from wherever the animation currently holds the preview.
                                val current = overridePos.value ?: pos.value
                                // Противоположный маркеру угол остаётся на месте.
                                val x = if (fromBottomLeft) current.x + oldWPx - newWPx else current.x
                                // Top-right handle: x stays and y rises by the height growth (85
                                // px in the example), so the bottom-left corner holds. Bottom-left
                                // handle: x shifts left by the width growth and y stays, so the
                                // top-right corner holds.
                                val y = if (fromBottomLeft) current.y else current.y + oldHPx - newHPx
                                // The clamp keeps the whole preview inside the container above the
                                // inset, ignoring the corner margin. coerceAtLeast(0) keeps the
                                // range valid if the preview is larger than the area.
                                val maxX = (with(d) { containerW.toPx() } - newWPx).coerceAtLeast(0f)
                                val maxY = (with(d) { (containerH - bottomInset).toPx() } - newHPx).coerceAtLeast(0f)
                                sizeDp.floatValue = newW
                                // Writing the override restarts the effect, which snaps the
                                // Animatable here. The new sizeDp recomposes the preview at its
                                // new size.
                                overridePos.value = Offset(x.coerceIn(0f, maxX), y.coerceIn(0f, maxY))
                            }
                        }
                        .padding(5.dp),
                    color = Color.White,
                )
            }
        }
    }
}

/** Баннер удержания звонка; объявляется как вежливый live region. */
@Composable
fun HoldBanner(mine: Boolean, group: Boolean, modifier: Modifier = Modifier) {
    // One shape is shared by the background and the border so their outlines match.
    val shape = RoundedCornerShape(14.dp)
    // mergeDescendants makes the icon and both texts one accessibility node, announced again on
    // change because of the live region.
    Row(
        modifier
            .fillMaxWidth()
            .background(CallColors.holdBanner, shape)
            .border(1.dp, CallColors.holdBannerBorder, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description, so only the two texts are announced.
        Icon(ru.garsario.garsario.ui.icons.XionIcons.pause, null, Modifier.size(26.dp), CallColors.holdText)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Both strings come from CallTexts: the title depends on who put the call on hold and
            // whether it is a group call, and the hint depends only on who did.
            Text(CallTexts.holdBanner(mine, group), color = CallColors.holdText, fontSize = 18.sp, style = MaterialTheme.typography.titleMedium)
            Text(CallTexts.holdHint(mine), color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
