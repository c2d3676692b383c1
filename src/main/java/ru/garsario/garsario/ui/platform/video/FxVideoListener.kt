package ru.garsario.garsario.ui.platform.video

/** События плеера; [onFrame] отдаёт кадр в байтах. */
internal interface FxVideoListener {
    /**
     * A duration of 0 means unknown. Width and height already account for rotation.
     */
    fun onReady(durationMs: Long, width: Int, height: Int)

    fun onPlaying(playing: Boolean)

    fun onTime(positionMs: Long)

    fun onEnded()

    fun onError(message: String)

    fun onFrame(frame: VideoFrame)
}
