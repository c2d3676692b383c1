package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.ImageBitmap

/** Показываемый кадр видео и его поворот. */
@Stable
class ShownFrame(val image: ImageBitmap, val rotation: Int)
