package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Group call stage: the tiles in a grid, or the [focusedId] tile large with the others in a side
 * strip. A click opens the tile's participant card (the own tile switches the camera), a double
 * click focuses a tile or leaves focus; invited people who did not come can be called again.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CallStage(
    tiles: List<CallTile>,
    focusedId: String?,
    onFocus: (String) -> Unit,
    onUnfocus: () -> Unit,
    onTileClick: (CallTile) -> Unit,
    onSwitchCamera: () -> Unit,
    onReinvite: (InvitedPeer) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
    dim: Boolean = false,
    onTileBounds: (String, IntRect?) -> Unit = { _, _ -> },
) {
    BoxWithConstraints(modifier.padding(bottom = bottomInset).alpha(if (dim) 0.38f else 1f)) {
        val focused = tiles.firstOrNull { it.id == focusedId }
        @Composable
        fun tile(t: CallTile, m: Modifier) = StageTile(
            t, m,
            onClick = { if (t.isLocal) onSwitchCamera() else onTileClick(t) },
            onDoubleClick = { if (t.id == focusedId) onUnfocus() else onFocus(t.id) },
            onReinvite = onReinvite,
            onBounds = onTileBounds,
        )
        if (focused != null && tiles.size > 1) {
            val strip = focusLayout(tiles.size - 1, maxHeight.value)
            Row(Modifier.fillMaxSize()) {
                tile(focused, Modifier.weight(1f).fillMaxSize().padding(8.dp))
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    tiles.filter { it.id != focused.id }.take(strip.count).forEach {
                        tile(it, Modifier.size(strip.width.dp, strip.height.dp))
                    }
                }
            }
        } else {
            val grid = gridLayout(tiles.size, maxWidth.value, maxHeight.value)
            val scroll = rememberScrollState()
            Column(
                Modifier.fillMaxSize().then(if (grid.scroll) Modifier.verticalScroll(scroll) else Modifier),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                tiles.chunked(grid.columns.coerceAtLeast(1)).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { tile(it, Modifier.size(grid.tileWidth.dp, grid.tileHeight.dp)) }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StageTile(
    tile: CallTile,
    modifier: Modifier,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit,
    onReinvite: (InvitedPeer) -> Unit,
    onBounds: (String, IntRect?) -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The card's bounds anchor its participant sheet; leaving the layout withdraws them.
    DisposableEffect(tile.id) { onDispose { onBounds(tile.id, null) } }
    Box(
        modifier
            .clip(shape)
            .background(CallColors.tile)
            .then(if (tile.speaking) Modifier.border(2.dp + (tile.level * 3).dp, CallColors.speaking, shape) else Modifier)
            .onGloballyPositioned { onBounds(tile.id, it.boundsInRoot().roundToIntRect()) }
            .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
            .semantics { contentDescription = CallTexts.tileSpeech(tile) },
        contentAlignment = Alignment.Center,
    ) {
        val track = tile.track
        if (tile.showsVideo && track != null) {
            CallVideo(track, tile.mirror, overlay = false, modifier = Modifier.fillMaxSize())
        } else {
            CallAvatar(tile.name, tile.avatarUrl, 64.dp, Modifier.alpha(if (tile.pending != null) 0.6f else 1f), userId = tile.userId)
        }
        Row(
            Modifier.align(Alignment.BottomStart).padding(8.dp).background(CallColors.labelScrim, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (tile.muted) Icon(XionIcons.micOff, null, Modifier.size(14.dp), tint = Color.White)
            Text(tile.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        tile.pending?.let { p ->
            Column(Modifier.align(Alignment.TopCenter).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(CallTexts.pendingLabel(p), color = if (p.declined || p.noAnswer) CallColors.pendingProblem else CallColors.textSecondary)
                if (p.declined || p.noAnswer) TextButton(onClick = { onReinvite(p) }) { Text("Позвать ещё раз", color = Color.White) }
            }
        }
    }
}
