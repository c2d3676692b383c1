package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Геометрия правки: поворот и обрезка.
 *
 * @param quarterTurns число поворотов на 90°
 * @param crop окно обрезки в нормализованных координатах изображения,
 * [NRect.FULL] целиком
 */
data class EditGeometry(
    val quarterTurns: Int = 0,
    val crop: NRect = NRect.FULL,
) {
    /**
     * quarterTurns of 4 still counts as non-identity, because only 0 matches.
     */
    val isIdentity: Boolean get() = quarterTurns == 0 && crop == NRect.FULL
}
