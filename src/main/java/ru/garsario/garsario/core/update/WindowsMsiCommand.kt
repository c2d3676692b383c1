package ru.garsario.garsario.core.update

/**
 * The PowerShell command for the Windows MSI install: waits up to 60 s for
 * process [pid] to exit, then runs a quiet, no-restart install of [path] with
 * a verbose log written next to the package.
 *
 * Both paths are wrapped in double quotes for msiexec and in a single-quoted
 * PowerShell literal (with `'` doubled).
 */
fun windowsMsiCommand(path: String, pid: Long): String {
    require(pid > 0)
    require(path.endsWith(".msi", ignoreCase = true))
    // Double quotes keep a path with spaces as one msiexec argument. Doubling `'` keeps the
    // PowerShell literal closed, e.g. C:\a'b.msi becomes '"C:\a''b.msi"'.
    val quoted = "'\"" + path.replace("'", "''") + "\"'"
    val log = "'\"" + "$path.install.log".replace("'", "''") + "\"'"
    return "Wait-Process -Id $pid -Timeout 60 -ErrorAction SilentlyContinue; " +
        "Start-Process msiexec.exe -ArgumentList '/i',$quoted,'/qn','/norestart','/l*v',$log -Wait"
}
