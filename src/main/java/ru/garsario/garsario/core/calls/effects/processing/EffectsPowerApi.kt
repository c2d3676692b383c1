/*
 * JNA stdcall binding that hands the Win32 GetSystemPowerStatus call a caller-supplied buffer.
 */
package ru.garsario.garsario.core.calls.effects.processing

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface EffectsPowerApi : StdCallLibrary {
    fun GetSystemPowerStatus(status: Pointer): Boolean
}
