package ru.garsario.garsario.ui.wallpaper

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

// JNA-привязка к Win32-функции GetSystemPowerStatus; структуру состояния выделяет вызывающая сторона.
internal interface PowerApi : StdCallLibrary {
    /**
     * Returns false if the call fails; status must point to writable memory.
     */
    fun GetSystemPowerStatus(status: Pointer): Boolean
}
