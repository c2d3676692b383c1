/*
 * Receives video frames as BGRA bytes from any track it is attached to.
 */
package ru.garsario.garsario.core.calls.engine

/**
 * Приёмник видеокадров.
 */
interface RtcVideoSink {
  fun onFrame(frame: RtcFrame)
}
