/*
 * Builds the chat screen's header and message composer from Compose slots, drawing each control
 * inside a shared glass droplet. chatDroplet clips to a 28dp rounded shape, applies liveGlass and
 * paints a gradient rim, and every caller chains a glassBacking background straight after it.
 * ChatHeader measures its own width through BoxWithConstraints to choose between one row and a
 * layout that moves the actions beneath the title. ChatComposer lays out attachment, field, camera
 * and send slots along a bottom-aligned row. ChatComposerField supplies a transparent multi-line
 * TextField that can fill that field slot.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import ru.garsario.garsario.ui.glassBacking
import ru.garsario.garsario.ui.glassForeground
import ru.garsario.garsario.ui.liveGlass
import ru.garsario.garsario.ui.motion.LocalControlGlass
import ru.garsario.garsario.ui.motion.TextField

/**
 * Returns the receiver with clip, live glass and a rim drawing chained in that order; the caller's
 * background goes after it, so the fill is cut to the same rounded shape.
 */
@Composable
internal fun Modifier.chatDroplet(): Modifier {
    // The 28dp corner matches the field's capsuleShape, so the glass rim and the text field
    // outline coincide.
    val shape = RoundedCornerShape(28.dp)
    // drawWithCache computes the stroke width, radius and gradient once and reuses them on each
    // draw until the size changes, so the brush is not rebuilt every frame.
    return clip(shape).liveGlass().drawWithCache {
        val strokeWidth = 1.2.dp.toPx()
        // Half the stroke width; a 1.2dp stroke gives 0.6dp, so a stroke centred on a rect inset
        // by this amount ends exactly at the outer edge of the clip.
        val inset = strokeWidth / 2f
        // Radius is capped at half the height so short droplets become pills, then pulled in by
        // half the stroke. At 40dp height: min(28, 20) = 20dp, minus 0.6dp gives 19.4dp.
        val radius = CornerRadius(
            x = min(28.dp.toPx(), size.height / 2f) - inset,
            y = min(28.dp.toPx(), size.height / 2f) - inset,
        )
        // Diagonal sheen drawn as a thin rim just inside the clipped shape.
        val brush = Brush.linearGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.34f),
                Color.White.copy(alpha = 0.02f),
                Color.White.copy(alpha = 0.14f),
                Color.Black.copy(alpha = 0.05f),
            ),
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        )
        // Only the cached values are used here; the draw lambda does no layout or allocation of
        // its own beyond the stroke style.
        onDrawBehind {
            // The shape is inset by half the stroke so the whole rim stays inside the clip. Too
            // small a size would give a zero or negative rect, so nothing is drawn then.
            if (size.width > strokeWidth && size.height > strokeWidth) {
                // For a 48dp by 48dp droplet the rect is 46.8dp square at 0.6dp, 0.6dp, with a
                // corner radius of min(28, 24) minus 0.6, which is 23.4dp.
                drawRoundRect(
                    brush = brush,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - strokeWidth, size.height - strokeWidth),
                    cornerRadius = radius,
                    style = Stroke(strokeWidth),
                )
            }
        }
    }
}

/**
 * Lays out a back slot, a title capsule and an action slot; a tap anywhere in the capsule calls
 * onTitle, announced with titleActionLabel. actionCount only sizes the action slot and picks the
 * layout, while the actions slot decides what buttons appear. onNameLayout receives each layout of
 * the auto-sized name.
 */
@Composable
internal fun ChatHeader(
    title: String,
    subtitle: String?,
    subtitleColor: Color,
    onTitle: () -> Unit,
    titleActionLabel: String,
    actionCount: Int,
    back: @Composable () -> Unit,
    avatar: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    onNameLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    // Read once and used both for the row height and for the name's minimum auto-size font.
    val fontScale = LocalDensity.current.fontScale
    // Row height grows with the font scale but never drops below 64dp. A scale of 1.5 gives 96dp.
    val rowHeight = 64.dp * fontScale.coerceAtLeast(1f)
    val liveText = MaterialTheme.colorScheme.surface
    val liveContentBase = MaterialTheme.colorScheme.onSurface
    // One backing derived from surface and onSurface feeds every droplet below and the subtitle's
    // contrast adjustment.
    val headerBacking = glassBacking(liveText, liveContentBase)
    // Everything inside the header sees onSurface as its content colour and LocalControlGlass as
    // false, whatever an enclosing provider set.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onSurface,
        LocalControlGlass provides false,
    ) {
        // maxWidth inside this scope is the width left after the 6dp horizontal padding on each
        // side.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp)) {
            // With zero actions the slot is still 48dp wide, so the back slot always has a width
            // to match. Two actions give 96dp, and requiredWidth becomes 96 * 2 + 220 = 412dp.
            val actionWidth = 48.dp * actionCount.coerceAtLeast(1)
            val requiredWidth = actionWidth * 2 + 220.dp
            // Actions move to a row of their own when the header is too narrow or the font is large.
            val vertical = actionCount > 0 && (maxWidth < requiredWidth || fontScale > 1.4f)
            // Stacks the main row and, in vertical mode only, the separate actions row.
            Column {
                Row(Modifier.fillMaxWidth().height(rowHeight), verticalAlignment = Alignment.CenterVertically) {
                    // The back slot takes the same width as the action slot so the title capsule
                    // stays centred between them. In vertical mode both side slots are 48dp.
                    Box(
                        Modifier
                            .width(if (vertical) 48.dp else actionWidth)
                            .fillMaxHeight()
                            .testTag("header-back-material-092")
                            .chatDroplet()
                            .background(headerBacking),
                        contentAlignment = Alignment.CenterStart,
                    ) { back() }
                    // Order matters here. Clip and glass come before the background so it fills
                    // the rounded shape. Padding comes after clickable so the padded area is also
                    // tappable.
                    Row(
                        Modifier
                            .weight(1f)
                            .testTag("header-capsule-088")
                            .chatDroplet()
                            .background(headerBacking)
                            .clickable(onClickLabel = titleActionLabel, onClick = onTitle)
                            .fillMaxHeight()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar box is fixed at 48dp whatever the font scale, while the row
                        // height around it scales.
                        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { avatar() }
                        // Takes the width left after the avatar. The name's smallest auto-size is
                        // 6 / fontScale sp, so on screen it never shrinks below what 6sp looks
                        // like at scale 1: at scale 2 that is 3sp. The largest is titleMedium's
                        // size, tried in 0.5sp steps.
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Overflow is Clip on a single unwrapped line, so auto-size shrinks
                            // the name to fit rather than ellipsising it.
                            BasicText(
                                title,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("header-name-091"),
                                style = MaterialTheme.typography.titleMedium.copy(
                                    color = LocalContentColor.current,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                ),
                                overflow = TextOverflow.Clip,
                                maxLines = 1,
                                softWrap = false,
                                onTextLayout = onNameLayout,
                                autoSize = TextAutoSize.StepBased(
                                    minFontSize = (6f / fontScale).sp,
                                    maxFontSize = MaterialTheme.typography.titleMedium.fontSize,
                                    stepSize = 0.5.sp,
                                ),
                            )
                            // A null, empty or blank subtitle leaves only the name in the column.
                            if (!subtitle.isNullOrBlank()) {
                                // The subtitle colour is passed through glassForeground against
                                // the same backing as the capsule; long text wraps to two lines
                                // and then ellipsises.
                                Text(
                                    subtitle,
                                    Modifier.fillMaxWidth(),
                                    color = glassForeground(subtitleColor, headerBacking),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelLarge,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                    // In vertical mode this slot stays as an empty 48dp spacer so the capsule
                    // keeps its centring. It gets no glass when it is empty or when there are no
                    // actions.
                    Row(
                        Modifier
                            .width(if (vertical) 48.dp else actionWidth)
                            .fillMaxHeight()
                            .then(
                                if (vertical || actionCount <= 0) Modifier
                                else Modifier.testTag("header-actions-material-092")
                                    .chatDroplet()
                                    .background(headerBacking),
                            ),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // In vertical mode the actions are composed only in the lower row, so each
                        // action appears exactly once.
                        if (!vertical) actions()
                    }
                }
                // The actions row sits right-aligned under the header at full actionWidth and one
                // rowHeight.
                if (vertical) Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The lower row uses the full actionWidth, so three actions give a 144dp
                    // droplet pushed to the end by the outer row. At a 64dp row height its corner
                    // radius is min(28, 32) minus 0.6, which is 27.4dp.
                    Row(
                        Modifier
                            .width(actionWidth)
                            .height(rowHeight)
                            .testTag("header-actions-material-092")
                            .chatDroplet()
                            .background(headerBacking),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) { actions() }
                }
            }
        }
    }
}

/**
 * Only the attachment slot gets a droplet here; the camera and send-or-voice boxes have none, and
 * ChatComposerField draws its own. The field gets all the width left after three 48dp boxes and
 * the 4dp spacer, so a 360dp-wide row leaves it 212dp.
 */
@Composable
internal fun ChatComposer(
    attachment: @Composable () -> Unit,
    field: @Composable (Modifier) -> Unit,
    camera: @Composable () -> Unit,
    sendOrVoice: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onSurface,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            Column {
                // Bottom alignment keeps the side buttons at the baseline while the field grows up
                // to five lines. Their 4dp bottom padding lines them up with a single-line field.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                    Box(Modifier
                        .padding(bottom = 4.dp)
                        .size(48.dp)
                        .chatDroplet(),
                        contentAlignment = Alignment.Center) { attachment() }
                    Spacer(Modifier.width(4.dp))
                    // The slot must apply the modifier it is given, or the field loses its weight
                    // in the row and its test tag.
                    field(
                        Modifier
                            .weight(1f)
                            .testTag("composer-field-088"),
                    )
                    Box(Modifier.padding(bottom = 4.dp).size(48.dp), contentAlignment = Alignment.Center) { camera() }
                    Box(Modifier.padding(bottom = 4.dp).size(48.dp), contentAlignment = Alignment.Center) { sendOrVoice() }
                }
            }
        }
    }
}

/**
 * Wraps the app's TextField in a glass capsule with one to five lines, sentence capitalisation, a
 * "Message" placeholder and the emoji slot as the trailing icon. value and onValueChange are
 * passed straight through, so the caller owns the text state and any visual transformation applies
 * only to display.
 */
@Composable
internal fun ChatComposerField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
    emoji: @Composable () -> Unit,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val liveText = MaterialTheme.colorScheme.surface
    val liveContent = MaterialTheme.colorScheme.onSurface
    // Computed the same way as in ChatHeader, so the header and composer glass share one backing
    // colour.
    val liveBacking = glassBacking(liveText, liveContent)
    // Hint and caret colours are adjusted against the same backing the capsule draws, so they stay
    // readable on the glass.
    val liveHint = glassForeground(MaterialTheme.colorScheme.onSurfaceVariant, liveBacking)
    val liveCaret = glassForeground(MaterialTheme.colorScheme.primary, liveBacking)
    // The caller's modifier (weight, test tag) comes first, then the droplet, then the backing,
    // matching the order used in the header.
    val capsuleModifier = modifier.chatDroplet().background(liveBacking)
    val capsuleShape = RoundedCornerShape(28.dp)
    val composerTextStyle = MaterialTheme.typography.bodyLarge
    val emojiContent = emoji
    val composerKeyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    // Container and indicator colours are transparent so the glass backing from capsuleModifier
    // shows through instead of a filled field.
    val composerFieldColors = TextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onSurface,
        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        cursorColor = liveCaret,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedTrailingIconColor = liveHint,
        unfocusedTrailingIconColor = liveHint,
        focusedPlaceholderColor = liveHint,
        unfocusedPlaceholderColor = liveHint,
    )
    // minLines 1 and maxLines 5 bound the field's height, and that is the range the composer's
    // bottom-aligned row is laid out around.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = capsuleModifier,
        textStyle = composerTextStyle,
        placeholder = { Text("Message") },
        trailingIcon = emojiContent,
        visualTransformation = visualTransformation,
        keyboardOptions = composerKeyboardOptions,
        maxLines = 5,
        minLines = 1,
        shape = capsuleShape,
        colors = composerFieldColors,
    )
}
