package ru.garsario.garsario.ui.platform.video

/**
 * Один декодированный кадр: ширина, высота и байты пикселей.
 */
class VideoFrame(val width: Int, val height: Int, val pixels: ByteArray)
