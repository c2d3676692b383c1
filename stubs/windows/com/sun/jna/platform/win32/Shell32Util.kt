// Stand-in for JNA's Windows shell folders (jna-platform Shell32Util), which needs shell32.dll.
// Only getKnownFolderPath: the Contacts and Pictures known folders map to folders of those names
// in the user's home, any other folder to the home itself. The test and start commands in the
// README put it ahead of jna-platform; the built program never contains it.
package com.sun.jna.platform.win32

import java.io.File

object Shell32Util {
    @JvmStatic
    fun getKnownFolderPath(guid: Guid.GUID): String {
        val home = File(System.getProperty("user.home"))
        // The path is built from user.home rather than asked of the Windows shell, as the real
        // call does.
        return when (guid) {
            KnownFolders.FOLDERID_Contacts -> File(home, "Contacts")
            KnownFolders.FOLDERID_Pictures -> File(home, "Pictures")
            else -> home
        }.path
    }
}
