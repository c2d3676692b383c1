/*
 * Shared building blocks of the photo editor: a rectangle in image fractions, the palette and
 * brush widths with a conversion to Compose colours, the round bar button, the crop screen's
 * fitting of the rotated photo, and a colour matrix for saturation and contrast. cropFullFit hands
 * the geometry to PhotoGeometry.fit and offsets the result. saturation only builds the numbers
 * that a colour filter then applies.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Image

/** A rectangle in fractions 0..1 of the (rotated) image. */
data class NRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Width and height are plain differences and are not clamped, so a rectangle whose right is
     * below its left has a negative width.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    companion object {
        /** The whole image. */
        val FULL = NRect(0f, 0f, 1f, 1f)
    }
}

/** The brush and text colours, as ARGB; their order follows the colour names of [ColorRow]. */
val PALETTE: List<Long> = listOf(
    0xFFFFFFFF, 0xFF000000, 0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA,
)

/** Brush widths in dp: thin, middle, thick. */
val BRUSH_WIDTHS: List<Float> = listOf(4f, 8f, 14f)

/** An ARGB colour of the palette as a Compose colour. */
fun Long.toColor(): Color = Color(toInt())

/** Icons of the editor that the app's icon set does not have. */
object EditorIcons {
    val undo: ImageVector get() = Icons.AutoMirrored.Filled.Undo
}

/** A round translucent 48dp button of the editor's bars; [label] is read to screen readers. */
@Composable
fun RoundButton(label: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // clip comes before background and clickable, so both the dark tint and the press indication
    // are round. The label is set through semantics, so an icon passed in can stay without a
    // description.
    Box(
        Modifier.size(48.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { icon() }
}

/**
 * The rotated photo fitted into the view less [margin] on every side, as the crop screen shows it;
 * null while the view is smaller than two margins.
 */
internal fun cropFullFit(margin: Float, bitmap: Image, viewW: State<Float>, viewH: State<Float>, quarterTurns: Int): StageFit? {
    // With margin 16, a view 32 wide fails this check and gives null, while a 400×300 view fits
    // the photo into 368×268.
    if (viewW.value <= margin * 2 || viewH.value <= margin * 2) return null
    val f = PhotoGeometry.fit(bitmap.width, bitmap.height, EditGeometry(quarterTurns), viewW.value - margin * 2, viewH.value - margin * 2)
    // The fit is for the area inside the margin, so its matrix and bounds move by the margin.
    return StageFit(
        shift(f.matrix, margin),
        f.left + margin, f.top + margin, f.right + margin, f.bottom + margin, f.unit,
    )
}

/**
 * A 4×5 colour matrix that sets saturation [s] (0 — grey, 1 — as is) with the luma weights of
 * sRGB, and scales contrast by [contrast] around the middle grey.
 */
internal fun saturation(s: Float, contrast: Float = 1f): FloatArray {
    // The luma weights sum to 1, so each colour row's weights sum to 1 for any s. With s = 1 the
    // matrix is the identity, and with s = 0 every channel gets the same weighted grey.
    val r = 0.2126f * (1 - s)
    val g = 0.7152f * (1 - s)
    val b = 0.0722f * (1 - s)
    // The offset keeps mid grey fixed. An input of 128 gives contrast·128 + 128·(1 − contrast) =
    // 128, while contrast 1.2 gives an offset of −25.6 and spreads other values away from 128.
    val offset = 128f * (1 - contrast)
    // The last row passes alpha through unchanged.
    return floatArrayOf(
        contrast * (r + s), contrast * g, contrast * b, 0f, offset,
        contrast * r, contrast * (g + s), contrast * b, 0f, offset,
        contrast * r, contrast * g, contrast * (b + s), 0f, offset,
        0f, 0f, 0f, 1f, 0f,
    )
}
