package ru.garsario.garsario.core.calls.engine

/**
 * Обёртка `RTCPeerConnection`.
 */
interface RtcPeer {
  /**
   * Привязать локальные аудио- и видеотреки к подключению.
   */
  fun addLocalTracks(media: RtcLocalMedia)

  /** Добавить локальное видео с камеры. */
  fun addLocalVideo(media: RtcLocalMedia)

  /**
   * Returns the offer SDP as a string; must be called from a coroutine.
   */
  suspend fun createOffer(): String
  /**
   * Returns the answer SDP as a string.
   */
  suspend fun createAnswer(): String
  suspend fun setLocalDescription(kind: SdpKind, sdp: String)

  /**
   * Откатить локальное описание сессии.
   */
  suspend fun rollback()

  /**
   * Takes the same kind and SDP text pair as setLocalDescription.
   */
  suspend fun setRemoteDescription(kind: SdpKind, sdp: String)

  /**
   * The candidate's sdpMid and sdpMLineIndex may be null.
   */
  suspend fun addIceCandidate(candidate: RtcCandidate)

  /** Перезапустить ICE. */
  fun restartIce()

  /** Сырой срез `getStats()`. */
  suspend fun stats(): List<RtcStat>

  /**
   * Ограничить битрейт исходящего аудио.
   */
  fun capAudioBitrate(bps: Int)

  /**
   * Ограничить исходящее видео: битрейт, частота кадров и коэффициент уменьшения.
   */
  fun capVideo(bps: Int, fps: Int, scaleDown: Double)

  /** Заменить локальный трек камеры. */
  fun replaceLocalVideo(media: RtcLocalMedia) {}

  /** Включить или выключить воспроизведение удалённого аудио. */
  fun setRemoteAudioEnabled(enabled: Boolean) {}

  /** Громкость входящего звука. */
  fun setRemoteVolume(volume: Float) {}

  fun close()
}
