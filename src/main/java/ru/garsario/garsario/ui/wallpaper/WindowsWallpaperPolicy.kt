/*
 * Asks Windows through JNA whether client-area animation is on and battery saver is off. Motion is
 * allowed only when both conditions hold.
 */
package ru.garsario.garsario.ui.wallpaper

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference

object WindowsWallpaperPolicy {
    /**
     * Lazy loading defers each library load until allowed runs, so a load error is thrown inside
     * its runCatching.
     */
    private val user32 = lazy { Native.load("user32", AnimationApi::class.java) }
    private val kernel32 = lazy { Native.load("kernel32", PowerApi::class.java) }

    /**
     * Any thrown error, including a library that cannot load, gives false.
     */
    fun allowed(): Boolean = runCatching {
        val enabled = IntByReference()
        Memory(12).use { power ->
            // 0x1042 is SPI_GETCLIENTAREAANIMATION; byte 3 of SYSTEM_POWER_STATUS is the battery saver flag
            user32.value.SystemParametersInfoW(0x1042, 0, enabled, 0) && enabled.value != 0 &&
                kernel32.value.GetSystemPowerStatus(power) && power.getByte(3) == 0.toByte()
        }
    }.getOrDefault(false)
}
