/*
 * Decides microphone and camera access from the Windows privacy consent values in the current
 * user's registry, refusing only when a value reads Deny. lastDenied records which capability was
 * refused last, so openAppSettings opens the matching privacy page; it starts as the microphone.
 */
package ru.garsario.garsario.core.calls.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.core.calls.engine.CallPermissionsGate
import ru.garsario.garsario.core.calls.engine.CameraAccess
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.ui.platform.DesktopActions

/**
 * Windows: доступ к микрофону/камере решает Privacy-ползунок
 * (HKCU\…CapabilityAccessManager\ConsentStore\{microphone,webcam}\Value=Deny).
 */
@Singleton
class DesktopCallPermissions @Inject constructor() : CallPermissionsGate {

    @Volatile private var lastDenied = MIC

    /**
     * Passes the call when the microphone is not denied; the camera is checked separately by
     * ensureCamera.
     */
    override suspend fun ensure(video: Boolean): Boolean {
        if (denied(MIC)) {
            lastDenied = MIC
            Log.w(TAG, "Windows запрещает доступ к микрофону")
            return false
        }
        return true
    }

    override suspend fun ensureCamera(): CameraAccess {
        if (!denied(CAM)) return CameraAccess.Granted
        lastDenied = CAM
        Log.w(TAG, "Windows запрещает доступ к камере")
        return CameraAccess.Blocked
    }

    override fun openAppSettings() {
        DesktopActions.openUrl(
            if (lastDenied == CAM) "ms-settings:privacy-webcam"
            else "ms-settings:privacy-microphone",
        )
    }

    private fun denied(capability: String): Boolean = runCatching {
        val base = "Software\\Microsoft\\Windows\\CurrentVersion\\" +
            "CapabilityAccessManager\\ConsentStore\\$capability"
        // Either the capability key or its NonPackaged subkey set to Deny blocks access; any
        // exception counts as not denied.
        deniedValue(base).equals("Deny", ignoreCase = true) ||
            deniedValue("$base\\NonPackaged").equals("Deny", ignoreCase = true)
    }.getOrDefault(false)

    private fun deniedValue(key: String): String? = runCatching {
        // A missing value or read error gives null, which never equals Deny.
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, "Value"))
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, "Value")
        else null
    }.getOrNull()

    private companion object {
        const val TAG = "XionCallPerm"
        const val MIC = "microphone"
        const val CAM = "webcam"
    }
}
