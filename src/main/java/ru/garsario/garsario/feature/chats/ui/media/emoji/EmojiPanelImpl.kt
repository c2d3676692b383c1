/*
 * Shows a fixed list of emoji as a scrollable grid and reports each tap through a callback. A
 * private constant supplies the tokens, and the composable renders one tappable text cell for
 * each.
 */
package ru.garsario.garsario.feature.chats.ui.media.emoji

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EmojiPanelImpl(onEmoji: (String) -> Unit, modifier: Modifier) {
    // Adaptive columns fit as many 40dp-wide cells as the inner width allows. The padding is
    // applied after the size, so a 360dp-wide panel leaves 344dp, and 344 / 40 gives 8 columns.
    // The fixed 240dp height makes longer lists scroll inside the panel rather than grow it.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 40.dp),
        modifier = modifier
            .fillMaxWidth()
            .height(240.dp)
            .padding(8.dp)
    ) {
        // Each cell hands its exact token string to onEmoji, so the caller receives the same text
        // that is shown. The padding after clickable sits inside the touch area, which makes the
        // tap target larger than the glyph.
        items(EMOJI) { e ->
            Text(
                text = e,
                modifier = Modifier
                    .clickable { onEmoji(e) }
                    .padding(4.dp),
                fontSize = 26.sp
            )
        }
    }
}

/**
 * Splitting only on single spaces keeps multi-code-unit tokens whole. Each joined segment ends in
 * exactly one space and the last has no trailing space, so no empty token becomes a blank cell.
 */
private val EMOJI = (
    "\ud83d\ude00 \ud83d\ude03 \ud83d\ude04 \ud83d\ude01 \ud83d\ude06 \ud83d\ude05 \ud83d\ude02 \ud83e\udd23 \ud83d\ude0a \ud83d\ude07 \ud83d\ude42 \ud83d\ude43 \ud83d\ude09 \ud83d\ude0c \ud83d\ude0d \ud83e\udd70 \ud83d\ude18 \ud83d\ude17 \ud83d\ude19 \ud83d\ude1a \ud83d\ude0b \ud83d\ude1b \ud83d\ude1d \ud83d\ude1c \ud83e\udd2a \ud83e\udd28 \ud83e\uddd0 \ud83e\udd13 \ud83d\ude0e \ud83e\udd29 \ud83e\udd73 \ud83d\ude0f \ud83d\ude12 \ud83d\ude1e \ud83d\ude14 \ud83d\ude1f \ud83d\ude15 \ud83d\ude41 \ud83d\ude23 \ud83d\ude16 \ud83d\ude2b \ud83d\ude29 \ud83e\udd7a \ud83d\ude22 \ud83d\ude2d \ud83d\ude24 \ud83d\ude20 \ud83d\ude21 \ud83e\udd2f \ud83d\ude33 \ud83e\udd75 \ud83e\udd76 \ud83d\ude31 \ud83d\ude28 \ud83d\ude30 \ud83d\ude25 \ud83d\ude13 \ud83e\udd17 \ud83e\udd14 \ud83e\udd2d \ud83e\udd2b \ud83e\udd25 \ud83d\ude36 \ud83d\ude10 \ud83d\ude11 \ud83d\ude2c \ud83d\ude44 \ud83d\ude2f \ud83d\ude26 \ud83d\ude27 \ud83d\ude2e \ud83d\ude32 \ud83e\udd71 \ud83d\ude34 \ud83e\udd24 \ud83d\ude2a \ud83d\ude35 \ud83e\udd10 \ud83e\udd74 \ud83e\udd22 \ud83e\udd2e \ud83e\udd27 \ud83d\ude37 \ud83e\udd12 \ud83e\udd15 \ud83e\udd11 \ud83e\udd20 " +
    "\ud83d\udc4d \ud83d\udc4e \ud83d\udc4f \ud83d\ude4c \ud83d\ude4f \ud83e\udd1d \ud83d\udcaa \ud83d\udc4b \u270c\ufe0f \ud83e\udd1e \ud83d\udc4c " +
    "\u2764\ufe0f \ud83e\udde1 \ud83d\udc9b \ud83d\udc9a \ud83d\udc99 \ud83d\udc9c \ud83d\udda4 \ud83e\udd0d \ud83d\udc94 \u2763\ufe0f \ud83d\udc95 \ud83d\udc9e \ud83d\udc93 \ud83d\udc97 \ud83d\udc96 \ud83d\udc98 \ud83d\udc9d " +
    "\ud83c\udf39 \ud83c\udf37 \ud83c\udf38 \ud83d\udc90 \ud83c\udf89 \ud83c\udf8a \ud83c\udf81 \ud83c\udf82 \ud83c\udf70 \u2615 \ud83c\udf77 \ud83e\udd42 \ud83d\udd25 \u2b50 \u2728 \u2600\ufe0f \ud83c\udf19 \ud83c\udf08 \u26a1 \u2744\ufe0f \ud83c\udfd4\ufe0f \ud83c\udfe1 " +
    "\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67\u200d\ud83d\udc66 \ud83d\udc75 \ud83d\udc74 \ud83d\udc76 \ud83d\ude4b \ud83e\udd37"
).split(" ")
