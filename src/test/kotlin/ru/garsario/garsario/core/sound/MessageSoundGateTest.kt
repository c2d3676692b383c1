/*
 * Checks MessageSoundGate.accept, which decides whether an incoming message chimes. A message that
 * is not fresh never chimes, one id never chimes twice, and no chime follows too soon after the
 * last one.
 */
package ru.garsario.garsario.core.sound

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MessageSoundGateTest {
    @Test
    fun `a fresh message chimes once and a burst chimes once`() {
        val gate = MessageSoundGate()
        assertFalse(gate.accept("old", fresh = false, nowMs = 0))
        assertTrue(gate.accept("m1", fresh = true, nowMs = 10_000))
        assertFalse(gate.accept("m1", fresh = true, nowMs = 20_000))
        // m2 comes 0.5 s after the chime for m1 and stays silent; m3 comes 2 s after it and chimes
        // again.
        assertFalse(gate.accept("m2", fresh = true, nowMs = 10_500))
        assertTrue(gate.accept("m3", fresh = true, nowMs = 12_000))
    }
}
