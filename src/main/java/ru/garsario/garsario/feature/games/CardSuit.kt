/*
 * Defines the four card suits, each with a one-letter code, a Russian suit word and an ink color,
 * and draws a vector outline for each. The outline lies in a 0..1 square, so callers must scale it
 * to their drawing size; it is built once per suit when silhouette is first read.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

enum class CardSuit(
    val code: Char,
    val spoken: String,
    val color: Color
) {
    /**
     * Clubs and Spades share one dark color; Diamonds and Hearts share one red.
     */
    Clubs('C', "треф", Color(0xFF242622)),
    Diamonds('D', "бубен", Color(0xFFA12A30)),
    Hearts('H', "червей", Color(0xFFA12A30)),
    Spades('S', "пик", Color(0xFF242622));

    // Suit outline in unit coordinates (0..1 on both axes)
    private fun suitPath(): Path = Path().apply {
        // Every outline is mirror-symmetric about x = 0.5; for example, Spades pairs 0.956 with
        // 0.044 and 0.67 with 0.33. Edit both sides together.
        when (this@CardSuit) {
            CardSuit.Diamonds -> {
                moveTo(0.5f, 0.035f)
                lineTo(0.84f, 0.5f)
                lineTo(0.5f, 0.965f)
                lineTo(0.16f, 0.5f)
            }
            CardSuit.Hearts -> {
                moveTo(0.5f, 0.93f)
                cubicTo(0.4f, 0.8f, 0.04f, 0.53f, 0.04f, 0.31f)
                cubicTo(0.04f, 0.06f, 0.31f, 0.02f, 0.5f, 0.22f)
                cubicTo(0.69f, 0.02f, 0.96f, 0.06f, 0.96f, 0.31f)
                cubicTo(0.96f, 0.53f, 0.6f, 0.8f, 0.5f, 0.93f)
            }
            CardSuit.Spades -> {
                moveTo(0.5f, 0.045f)
                cubicTo(0.59f, 0.18f, 0.956f, 0.42f, 0.956f, 0.59f)
                cubicTo(0.956f, 0.82f, 0.69f, 0.85f, 0.55f, 0.69f)
                quadraticTo(0.58f, 0.88f, 0.67f, 0.95f)
                // This straight segment is the flat base of the stem.
                lineTo(0.33f, 0.95f)
                quadraticTo(0.42f, 0.88f, 0.45f, 0.69f)
                cubicTo(0.31f, 0.85f, 0.044f, 0.82f, 0.044f, 0.59f)
                cubicTo(0.044f, 0.42f, 0.41f, 0.18f, 0.5f, 0.045f)
            }
            CardSuit.Clubs -> {
                moveTo(0.5f, 0.055f)
                cubicTo(0.73f, 0.055f, 0.80f, 0.30f, 0.66f, 0.47f)
                cubicTo(0.94f, 0.35f, 1.01f, 0.57f, 0.90f, 0.73f)
                cubicTo(0.82f, 0.85f, 0.64f, 0.80f, 0.55f, 0.70f)
                quadraticTo(0.56f, 0.87f, 0.67f, 0.95f)
                lineTo(0.33f, 0.95f)
                quadraticTo(0.44f, 0.87f, 0.45f, 0.70f)
                cubicTo(0.36f, 0.80f, 0.18f, 0.85f, 0.10f, 0.73f)
                cubicTo(-0.01f, 0.57f, 0.06f, 0.35f, 0.34f, 0.47f)
                cubicTo(0.20f, 0.30f, 0.27f, 0.055f, 0.5f, 0.055f)
            }
        }
        // This closes the last point back to the starting moveTo point, which finishes each shape.
        close()
    }

    /**
     * Lazy, so every caller gets the same Path instance for a suit, and any change one caller
     * makes to it affects all later draws.
     */
    val silhouette: Path by lazy { suitPath() }
}
