/*
 * Binds PlaySoundW from winmm through JNA, reporting success as a Boolean.
 */
package ru.garsario.garsario.core.sound

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary

internal interface MessageWinmm : StdCallLibrary {
  fun PlaySoundW(sound: WString?, module: Pointer?, flags: Int): Boolean
}
