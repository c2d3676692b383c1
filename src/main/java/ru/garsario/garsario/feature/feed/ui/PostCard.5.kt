package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.feed.data.PostPhoto

// Lays out the photo grid of a post and opens the chosen photo.
@Composable
fun PostPhotos(
    photos: List<PostPhoto>,
    onOpen: (Int) -> Unit,
) {
    // An empty list draws nothing.
    if (photos.isEmpty()) return
    val shape = RoundedCornerShape(14.dp)
    // Clip and border share one shape so the outline follows the rounded corners.
    val frame = Modifier
        .fillMaxWidth()
        .clip(shape)
        .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, shape)

    // A lone photo keeps its own aspect ratio, falling back to 4:3 when that ratio is null.
    if (photos.size == 1) {
        PhotoTile(
            photo = photos[0],
            description = "Фото. Нажмите, чтобы открыть",
            onClick = { onOpen(0) },
            modifier = frame.aspectRatio(photos[0].aspectRatio ?: (4f / 3f)),
        )
        return
    }

    // Photos beyond the first four are shown as a "+N" overlay on the fourth tile.
    val extra = photos.size - 4
    // The grid is fixed at 3:2, whatever the photos' own ratios.
    Row(
        modifier = frame.aspectRatio(1.5f),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each column gets an equal share of the width. Its entries are used directly as positions
        // in photos.
        feedPhotoColumns(photos.size).forEach { column ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                column.forEach { index ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The description counts from 1, while onOpen receives the zero-based
                        // index.
                        PhotoTile(
                            photo = photos[index],
                            description = "Фото ${index + 1} из ${photos.size}. Нажмите, чтобы открыть",
                            onClick = { onOpen(index) },
                            modifier = Modifier.matchParentSize(),
                        )
                        // extra is positive only with five or more photos; with 7 photos the tile
                        // at index 3 shows "+3". The overlay is drawn after the tile, so it covers
                        // it.
                        if (extra > 0 && index == 3) {
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .background(Color.Black.copy(alpha = 0.55f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "+$extra",
                                    color = Color.White,
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
