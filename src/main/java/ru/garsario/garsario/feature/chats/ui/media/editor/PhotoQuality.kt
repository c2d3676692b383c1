package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Качество отправляемого фото: максимальная сторона в пикселях и качество.
 * [Hd] = 3840px, [Standard] = 1600px.
 */
enum class PhotoQuality(val maxSide: Int, val quality: Int) {
    /**
     * maxSide reaches photoTargetSize through outputSize; quality is carried alongside it.
     */
    Standard(maxSide = 1600, quality = 80),
    Hd(maxSide = 3840, quality = 90);

    companion object {
        fun of(hd: Boolean): PhotoQuality = if (hd) Hd else Standard
    }
}
