/*
 * Loads each sound from the classpath into a Java Sound Clip on first use and caches it; because
 * loading and playback both run as tasks on one executor thread, they happen in submission order
 * and the map needs no lock.
 */
package ru.garsario.garsario.core.sound

import java.io.BufferedInputStream
import java.util.EnumMap
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import ru.garsario.garsario.core.log.Log

/**
 * Chat sounds played on one daemon thread, so callers never wait; a sound that fails to load or
 * play is silence. Message tones stay [suppressed] until [warmUp] runs after the sign-in
 * bootstrap.
 */
@Singleton
class ChatSounds @Inject constructor() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "chat-sound").apply { isDaemon = true } }

    // Touched only on the executor thread.
    private val clips = EnumMap<ChatSound, Clip>(ChatSound::class.java)

    @Volatile var suppressed: Boolean = true
        private set

    /** Loads every clip ahead of its first use and lets message tones play. */
    fun warmUp() {
        executor.execute { ChatSound.entries.forEach(::clip) }
        // suppressed is cleared right after the loading task is queued, before any clip has
        // loaded.
        suppressed = false
    }

    fun play(sound: ChatSound) = executor.execute {
        // Stopping and rewinding to frame 0 makes a repeated sound restart from the beginning;
        // playback errors are swallowed by runCatching.
        clip(sound)?.runCatching { stop(); framePosition = 0; start() }
    }

    /**
     * A failed load is not cached, so each later play tries to load again.
     */
    private fun clip(sound: ChatSound): Clip? = clips[sound] ?: runCatching {
        val stream = checkNotNull(javaClass.getResourceAsStream("/sounds/${sound.file}"))
        AudioSystem.getAudioInputStream(BufferedInputStream(stream)).use { AudioSystem.getClip().apply { open(it) } }
    }.onFailure { Log.w(TAG, "звук ${sound.file} не загрузился: ${it.javaClass.simpleName}") }
        .getOrNull()?.also { clips[sound] = it }

    private companion object { const val TAG = "ChatSounds" }
}
