/*
 * Draws a themed backdrop for a game room and a header that matches it. GameRoomSurface picks a
 * palette for the game kind and turns it into a dark Material color scheme. It then stacks a
 * gradient, an optional texture and a fading scrim under the caller's content. GameRoomHeader
 * reads MaterialTheme.colorScheme, so it only gets the room palette when it is placed inside a
 * GameRoomSurface's content.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.platform.resourcePainter

private val notebook = RoomColors(
    floor = Color(0xFF111D33),
    panel = Color(0xFF334B70),
    light = Color(0xFF1D304D),
    accent = Color(0xFFB8D8FF),
    text = Color(0xFFF0F5FF),
)

private val walnut = RoomColors(
    floor = Color(0xFF221710),
    panel = Color(0xFF63472F),
    light = Color(0xFF39291E),
    accent = Color(0xFFFFD398),
    text = Color(0xFFFFF2DE),
)

private val baize = RoomColors(
    floor = Color(0xFF0B211A),
    panel = Color(0xFF285A46),
    light = Color(0xFF16392C),
    accent = Color(0xFFBDE8BE),
    text = Color(0xFFEAF4E9),
)

/**
 * This when has no else branch, so it must cover every kind, and adding a ChatGameKind value will
 * not compile until a palette is mapped here. A null kind reuses the Gomoku palette.
 */
private fun ChatGameKind?.roomColors(): RoomColors =
    when (this) {
        ChatGameKind.Gomoku -> notebook
        ChatGameKind.Backgammon -> walnut
        ChatGameKind.Durak -> baize
        null -> notebook
    }

@Composable
fun GameRoomSurface(
    kind: ChatGameKind?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = kind.roomColors()
    // The scheme is cached against the palette and rebuilt only when a different palette is
    // chosen. Gomoku and null share notebook, so switching between them keeps the same scheme.
    val scheme = remember(colors) {
        // All four surfaceContainer levels map to panel, so containers at any elevation share one
        // color. onSurfaceVariant is the text color at 78% alpha.
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.floor,
            primaryContainer = colors.panel,
            onPrimaryContainer = colors.text,
            secondaryContainer = colors.light,
            onSecondaryContainer = colors.text,
            background = colors.floor,
            onBackground = colors.text,
            surface = colors.floor,
            onSurface = colors.text,
            surfaceVariant = colors.panel,
            onSurfaceVariant = colors.text.copy(alpha = 0.78f),
            outline = colors.accent.copy(alpha = 0.56f),
            outlineVariant = colors.accent.copy(alpha = 0.24f),
            surfaceContainerLow = colors.panel,
            surfaceContainer = colors.panel,
            surfaceContainerHigh = colors.panel,
            surfaceContainerHighest = colors.panel,
        )
    }
    MaterialTheme(colorScheme = scheme) {
        // Box draws its children in order, so each later layer paints over the earlier ones: base
        // floor color, light-to-floor gradient, texture, scrim, then the content.
        Box(modifier = modifier.background(colors.floor)) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Brush.verticalGradient(listOf(colors.light, colors.floor))),
            )
            // The texture is drawn only when both the kind and its texture are non-null. Gomoku
            // uses 0.15 alpha and the other kinds use 0.27.
            kind?.texture?.let { texture ->
                Image(
                    painter = resourcePainter(texture),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                    alpha = if (kind == ChatGameKind.Gomoku) 0.15f else 0.27f,
                )
            }
            // The scrim tints the floor color at 18% at the top and 15% at 48% of the height. It
            // then ramps to fully opaque at the bottom, so the texture fades into solid floor
            // toward the bottom edge.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0f to colors.floor.copy(alpha = 0.18f),
                            0.48f to colors.floor.copy(alpha = 0.15f),
                            1f to colors.floor,
                        ),
                    ),
            )
            // Text and Icon calls in the content that set no explicit color pick up the palette's
            // text color.
            CompositionLocalProvider(LocalContentColor provides colors.text) {
                content()
            }
        }
    }
}

@Composable
fun GameRoomHeader(
    title: String,
    onBack: (() -> Unit)?,
    onClose: () -> Unit,
    backEnabled: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null onBack removes the back button completely. backEnabled only disables a button
            // that is shown.
            if (onBack != null) {
                IconButton(onClick = onBack, enabled = backEnabled) {
                    Icon(XionIcons.arrowBack, contentDescription = "К списку игр", tint = colors.primary)
                }
            }
            // A weight of 1f gives the title all remaining width, which pushes the close button to
            // the far end. Long titles are cut to one ellipsized line.
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                color = colors.onSurface,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = onClose) {
                Icon(XionIcons.close, contentDescription = "Закрыть игры", tint = colors.onSurface)
            }
        }
        // Padding comes before height and background, so the row takes 11dp in total. Only the 1dp
        // line is painted, in outlineVariant, leaving 10dp of empty space below it.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .height(1.dp)
                .background(colors.outlineVariant),
        )
    }
}
