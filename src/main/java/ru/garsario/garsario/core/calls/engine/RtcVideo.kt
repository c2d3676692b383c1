package ru.garsario.garsario.core.calls.engine

/** Видеотрек, на который можно подключить sink. */
interface RtcVideo {
  /**
   * Pass the same sink object to removeSink that was given here.
   */
  fun addSink(sink: RtcVideoSink)
  fun removeSink(sink: RtcVideoSink)
}
