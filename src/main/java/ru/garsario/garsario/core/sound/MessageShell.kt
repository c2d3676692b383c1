/*
 * JNA stdcall binding for the Windows shell function that reports the user's notification state.
 */
package ru.garsario.garsario.core.sound

import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

internal interface MessageShell : StdCallLibrary {
  /** Writes the QUERY_USER_NOTIFICATION_STATE into [state]; 0 (S_OK) on success. */
  fun SHQueryUserNotificationState(state: IntByReference): Int
}
