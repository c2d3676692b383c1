package ru.garsario.garsario.core.calls.engine

/**
 * Один кадр видео. [bgra] — байты кадра в формате BGRA.
 */
class RtcFrame(val width: Int, val height: Int, val bgra: ByteArray, val rotation: Int = 0)
