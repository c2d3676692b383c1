/*
 * Preset colour filters for the photo editor, each pairing a display title with an optional colour
 * matrix; PhotoEdits.isEmpty treats only None as no filter.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

/** 4×5 матрица Color (строка = выходной канал, пятый столбец — сдвиг). Пусто = как есть. */
enum class PhotoFilter(val title: String, val matrix: FloatArray?) {
    None("Обычный", null),
    Vivid("Яркий", saturation(1.45f, 1.08f)),
    /**
     * Red output is 1.10×R + 12 and blue is 0.88×B − 8, so a channel value of 128 becomes about
     * 153 red and 105 blue.
     */
    Warm("Тёплый", floatArrayOf(
        1.10f, 0.00f, 0.00f, 0f, 12f,
        0.00f, 1.02f, 0.00f, 0f, 4f,
        0.00f, 0.00f, 0.88f, 0f, -8f,
        0.00f, 0.00f, 0.00f, 1f, 0f,
    )),
    Cool("Холодный", floatArrayOf(
        0.90f, 0.00f, 0.00f, 0f, -6f,
        0.00f, 1.00f, 0.00f, 0f, 2f,
        0.00f, 0.00f, 1.12f, 0f, 14f,
        0.00f, 0.00f, 0.00f, 1f, 0f,
    )),
    Sepia("Сепия", floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f,
        0.349f, 0.686f, 0.168f, 0f, 0f,
        0.272f, 0.534f, 0.131f, 0f, 0f,
        0.000f, 0.000f, 0.000f, 1f, 0f,
    )),
    Mono("Ч/Б", saturation(0f)),
    /**
     * Each colour channel becomes 0.85×value + 30, so 0 maps to 30 and 255 to about 247.
     */
    Faded("Мягкий", floatArrayOf(
        0.85f, 0.00f, 0.00f, 0f, 30f,
        0.00f, 0.85f, 0.00f, 0f, 30f,
        0.00f, 0.00f, 0.85f, 0f, 30f,
        0.00f, 0.00f, 0.00f, 1f, 0f,
    )),
}
