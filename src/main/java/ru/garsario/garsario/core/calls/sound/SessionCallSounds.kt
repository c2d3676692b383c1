package ru.garsario.garsario.core.calls.sound

import ru.garsario.garsario.core.calls.engine.CallSoundControl

/**
 * One session's view of a shared call-sound player. The ringback and the lost beep are held
 * by one session at a time; a stop from a session that does not hold them is ignored, so one
 * session does not silence another's tones. A new start takes the loop over.
 */
class SessionCallSounds private constructor(
    private val shared: Shared,
) : CallSoundControl {
    /** The state shared by all sessions of one player. */
    private class Shared(
        val player: CallSoundControl,
    ) {
        /** The session currently holding the ringback (`null` = nobody is holding it). */
        var ringback: SessionCallSounds? = null

        /** The session currently holding the lost beep (`null` = nobody is holding it). */
        var lost: SessionCallSounds? = null
    }

    /** The first session over [player]; further sessions come from [newSession]. */
    constructor(player: CallSoundControl) : this(Shared(player))

    /** Whether this session's sounds are on. */
    private var enabled = true

    /** Set by [retire]: the session plays nothing more. */
    private var closed = false

    /** A fresh session on the same shared player. */
    fun newSession(): SessionCallSounds = SessionCallSounds(shared)

    /** Turns the session's sounds off and on; turning off stops the loops it holds. */
    fun enable(on: Boolean) {
        enabled = on
        // Turning sounds back on does not restart loops that were stopped here.
        if (!on) release()
    }

    /** Final teardown: stops the session's own loops and silences it for good. */
    fun retire() {
        release()
        // After retire, starts and tones return early, but stops still work because they check
        // only the holder.
        closed = true
    }

    /** Stops only loops this session holds; another session's loops are left alone. */
    private fun release() {
        ringbackStop()
        lostBeepStop()
    }

    override fun ringbackStart() {
        if (closed || !enabled) return
        // The newest start takes the ringback over.
        shared.ringback = this
        shared.player.ringbackStart()
    }

    override fun ringbackStop() {
        // Only the holder silences the shared player.
        if (shared.ringback != this) return
        // The holder is cleared before the player is told, so the shared state never names a
        // session whose loop has stopped.
        shared.ringback = null
        shared.player.ringbackStop()
    }

    override fun lostBeepStart() {
        if (closed || !enabled) return
        // The player ignores a start while a beep is running, so a foreign loop is stopped first.
        if (shared.lost != this) shared.player.lostBeepStop()
        shared.lost = this
        shared.player.lostBeepStart()
    }

    override fun lostBeepStop() {
        if (shared.lost != this) return
        shared.lost = null
        shared.player.lostBeepStop()
    }

    /**
     * Shared one-shot group (hangup/busy/connect): skipped while another session holds the
     * ringback or the lost beep, so its loop is not cut; otherwise stops our own loops and
     * plays the tone.
     */
    override fun hangupTone() = tone(shared.player::hangupTone)

    override fun busyTone() = tone(shared.player::busyTone)

    override fun connectTone() = tone(shared.player::connectTone)

    private fun tone(play: () -> Unit) {
        if (closed || !enabled) return
        // The player's hangup and busy tones stop every loop, so a tone that would cut another
        // session's loop is dropped entirely.
        if (shared.ringback?.let { it != this } == true) return
        if (shared.lost?.let { it != this } == true) return
        // Our holder marks are cleared first, so they do not survive the loops that play() is
        // about to stop.
        release()
        play()
    }

}
