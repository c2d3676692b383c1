/*
 * Russian labels for the video player's playback and sound controls.
 */
package ru.garsario.garsario.ui.platform

object VideoPlayerTexts {
  const val PLAY = "Играть"
  const val PAUSE = "Пауза"
  const val SOUND_ON = "Включить звук"
  const val SOUND_OFF = "Выключить звук"
  const val REPLAY = "Сначала"
}
