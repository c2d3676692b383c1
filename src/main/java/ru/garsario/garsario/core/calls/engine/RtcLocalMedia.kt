package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.calls.effects.CallEffectsSettings

/**
 * Локальные медиатреки звонка: аудио и камера.
 */
interface RtcLocalMedia {
  fun setAudioEnabled(enabled: Boolean)
  fun setVideoEnabled(enabled: Boolean)
  val videoTrack: RtcVideo?
  val videoWidth: Int?
  val hasVideo: Boolean

  /** Открыта ли камера; по умолчанию совпадает с [hasVideo]. */
  val cameraOpen: Boolean
    get() = hasVideo

  val cameraEffects: CallEffectsSettings?
    get() = null

  /** Идёт ли захват экрана. */
  val screenSharing: Boolean
    get() = false

  /**
   * By default nothing is captured and false is returned.
   */
  suspend fun startScreen(source: RtcScreenSource): Boolean = false
  suspend fun stopScreen() {}
  /**
   * The default getter always returns false and the setter discards the value.
   */
  var screenClickMarkers: Boolean
    get() = false
    set(_) {}

  suspend fun addCamera(): Boolean
  fun switchCamera()
  fun dispose()
}
