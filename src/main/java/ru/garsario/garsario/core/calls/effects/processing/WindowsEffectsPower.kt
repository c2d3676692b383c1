/*
 * Reports whether Windows battery saver is on by having kernel32's GetSystemPowerStatus fill a
 * 12-byte native buffer through JNA, then reading one flag byte.
 */
package ru.garsario.garsario.core.calls.effects.processing

import com.sun.jna.Memory
import com.sun.jna.Native

internal object WindowsEffectsPower {
    /**
     * Loaded on first use, so a load failure is thrown inside runCatching and reported as false.
     */
    private val kernel by lazy {
        Native.load("kernel32", EffectsPowerApi::class.java)
    }

    // 12-byte SYSTEM_POWER_STATUS; byte 3 is SystemStatusFlag (battery saver on)
    fun saverEnabled(): Boolean = runCatching {
        Memory(12).use { status ->
            kernel.GetSystemPowerStatus(status) &&
                status.getByte(3) != 0.toByte()
        }
    }.getOrDefault(false)
}
