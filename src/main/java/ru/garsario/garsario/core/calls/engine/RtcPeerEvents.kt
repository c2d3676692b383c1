package ru.garsario.garsario.core.calls.engine

/**
 * ICE states arrive as plain string names, while connection and signaling states arrive as enum
 * values.
 */
interface RtcPeerEvents {
  /** Сгенерирован локальный ICE-кандидат. */
  fun onIceCandidate(candidate: RtcCandidate)

  /**
   * Пришёл удалённый трек. [video] — удалённый видеотрек или null.
   */
  fun onRemoteTrack(video: RtcVideo?)

  /** ICE-агент перешёл в состояние с именем [logName]. */
  fun onIceConnectionState(logName: String)

  /** Состояние сбора ICE-кандидатов сменилось на [logName]. */
  fun onIceGatheringState(logName: String)

  /** Подключение перешло в [state]. */
  fun onConnectionState(state: RtcState)

  /**
   * Сигнальное состояние перешло в [state].
   */
  fun onSignalingState(state: RtcSignalingState)
}
