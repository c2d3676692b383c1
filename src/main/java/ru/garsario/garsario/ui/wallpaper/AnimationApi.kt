package ru.garsario.garsario.ui.wallpaper

import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

/** JNA binding for the Win32 SystemParametersInfoW call. */
interface AnimationApi : StdCallLibrary {
    /**
     * Uses the stdcall convention; the result reports whether the Win32 call succeeded.
     */
    fun SystemParametersInfoW(action: Int, param: Int, value: IntByReference, flags: Int): Boolean
}
