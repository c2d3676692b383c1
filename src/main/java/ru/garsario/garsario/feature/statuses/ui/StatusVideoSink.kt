/*
 * Minimal playback control surface for a status video target.
 */
package ru.garsario.garsario.feature.statuses.ui

interface StatusVideoSink {
    fun play()
    fun pause()
    fun seekToStart()
}
