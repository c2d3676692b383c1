/*
 * Gathers three facts about the local Windows install: which install channel the running
 * executable belongs to, the current user's camera and microphone consent values, and the app's
 * toast notification setting. Each function reads live state on every call and keeps nothing
 * between calls. installedChannel and readConsent read HKEY_CURRENT_USER through JNA's
 * Advapi32Util, while notificationSetting starts a hidden PowerShell process and parses what it
 * prints. InstallationStatusCollector uses these functions as its default readers and packs the
 * results into InstallationStatus.
 */
package ru.garsario.garsario.core.update

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Redacted toString hides the OS version, channel and permissions from logs.
 */
data class InstallationStatus(val osVersion: String?, val channel: String, val permissions: InstallationPermissions) { override fun toString() = "InstallationStatus(redacted)" }

// Reports "site" only when running from the per-user install location and the installer flag is set.
fun installedChannel(): String {
    val local = System.getenv("LOCALAPPDATA") ?: return "unknown"
    // Both the expected path and the running command are made absolute and normalized before the
    // Path comparison, so "." or ".." segments in the command still match.
    val expected = File(local, "Programs/ХИОН/XION.exe").toPath().toAbsolutePath().normalize()
    // command() is empty when the OS does not report the executable, and that also gives
    // "unknown".
    val command = ProcessHandle.current().info().command().orElse(null) ?: return "unknown"
    if (File(command).toPath().toAbsolutePath().normalize() != expected) return "unknown"
    // registryGetIntValue runs only after the existence check succeeds, because && stops at a
    // missing value, and only a value of exactly 1 gives "site". Any exception from the read is
    // not caught here; the collector's runCatching turns it into "unknown".
    return if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, "Software\\ХИОН", "installed") &&
        Advapi32Util.registryGetIntValue(
            WinReg.HKEY_CURRENT_USER,
            "Software\\ХИОН",
            "installed",
        ) == 1
    ) {
        "site"
    } else {
        "unknown"
    }
}

// Reads the global and non-packaged consent values; unreadable entries become null.
fun readConsent(capability: String): List<String?> {
    // The capability becomes part of the registry path, so only these two names are allowed;
    // anything else throws.
    require(capability in setOf("webcam", "microphone"))
    // For "webcam" the two keys read are ...\ConsentStore\webcam and
    // ...\ConsentStore\webcam\NonPackaged, both under HKEY_CURRENT_USER.
    val base = "Software\\Microsoft\\Windows\\CurrentVersion\\CapabilityAccessManager\\ConsentStore\\$capability"
    // Always two entries, global first, then NonPackaged.
    return listOf(base, "$base\\NonPackaged").map { key ->
        runCatching {
            // Each key is wrapped in its own runCatching, so a missing key or a non-string value
            // makes only that entry null and the other entry is still read.
            if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, "Value")) {
                Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, "Value")
            } else {
                null
            }
        }.getOrNull()
    }
}

// Queries the toast notifier setting through PowerShell; returns null on timeout, failure or unexpected output.
fun notificationSetting(): Int? {
    // With $ErrorActionPreference='Stop', a failure to load the WinRT type or to create the
    // notifier ends the script with a nonzero exit, which the exit check below rejects. The last
    // statement prints the Setting value cast to int.
    val script = "\$ErrorActionPreference='Stop';" +
        "[Windows.UI.Notifications.ToastNotificationManager,Windows.UI.Notifications,ContentType=WindowsRuntime]|Out-Null;" +
        "[int][Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier('ru.garsario.xion').Setting"
    // Standard error is discarded and the window stays hidden. -NoProfile skips profile scripts,
    // and -NonInteractive keeps PowerShell from prompting.
    val process = ProcessBuilder(
        "powershell.exe",
        "-NoProfile",
        "-NonInteractive",
        "-WindowStyle",
        "Hidden",
        "-Command",
        script,
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    try {
        // Standard input is closed at once, so the child never waits for input from this process.
        process.outputStream.close()
        // exitValue is read only after waitFor returned true, so a timed-out process never reaches
        // it; a nonzero exit counts as failure.
        if (!process.waitFor(3, TimeUnit.SECONDS) || process.exitValue() != 0) return null
        val bytes = process.inputStream.readNBytes(17)
        // One byte more than the 16 allowed is read so longer output can be told apart and
        // rejected rather than cut short.
        if (bytes.size > 16) return null
        // Only 0 to 4 are accepted; for example, output "2\r\n" trims to 2.
        return String(bytes, Charsets.UTF_8).trim().toIntOrNull()?.takeIf { it in 0..4 }
    } finally {
        // On a timeout or early return the process may still be running, so it is killed here.
        if (process.isAlive) {
            process.destroyForcibly()
            process.waitFor(1, TimeUnit.SECONDS)
        }
        // The output stream is closed on every path, including after a timeout and kill.
        process.inputStream.close()
    }
}
