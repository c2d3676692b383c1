package ru.garsario.garsario.feature.feed.data

import java.io.File

/** Локально подготовленное фото с его размерами. */
data class PreparedPhoto(
    val file: File,
    val width: Int,
    val height: Int,
)
