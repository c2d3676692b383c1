package ru.garsario.garsario.ui.platform

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

// SetWindowDisplayAffinity (WDA_EXCLUDEFROMCAPTURE == 0x00000011): окно исключено из любого
// захвата экрана, на самом окне не меняется.
internal interface SecretUser32 : StdCallLibrary {
    /**
     * Returns false on failure; affinity 0 restores normal capture.
     */
    fun SetWindowDisplayAffinity(window: Pointer, affinity: Int): Boolean
}
