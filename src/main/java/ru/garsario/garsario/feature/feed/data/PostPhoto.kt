/*
 * Models a post photo; its ratio needs both sizes known and positive.
 */
package ru.garsario.garsario.feature.feed.data

/** Фото поста; размеры могут быть неизвестны. */
data class PostPhoto(
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
) {
    val aspectRatio: Float?
        get() {
            val w = width ?: return null
            val h = height ?: return null
            if (w <= 0 || h <= 0) return null
            // 4000x1000 gives 4.0, clamped to 2.5; 300x1000 gives 0.3, raised to 0.5.
            return (w.toFloat() / h.toFloat()).coerceIn(0.5f, 2.5f)
        }
}
