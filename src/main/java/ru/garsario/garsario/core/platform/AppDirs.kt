package ru.garsario.garsario.core.platform

import java.io.File

/**
 * Где живёт XION на диске: файлы, кэш, настройки, логи — в одной папке
 * (`%LocalAppData%\XION`). Переопределяется переменной `XION_HOME`.
 */
object AppDirs {
    val root: File by lazy {
        // A blank XION_HOME is ignored, so the LOCALAPPDATA or home-directory fallback applies.
        val override = System.getenv("XION_HOME")?.takeIf { it.isNotBlank() }
        val dir = when {
            override != null -> File(override)
            System.getenv("LOCALAPPDATA") != null ->
                File(System.getenv("LOCALAPPDATA"), "XION")

            else -> File(System.getProperty("user.home"), ".xion")
        }
        dir.mkdirs()
        dir
    }

    /** Постоянное хранилище. */
    val filesDir: File by lazy { File(root, "files").apply { mkdirs() } }

    /** Кэш. */
    val cacheDir: File by lazy { File(root, "cache").apply { mkdirs() } }

    /** Настройки. */
    val prefsDir: File by lazy { File(root, "prefs").apply { mkdirs() } }

    /**
     * Unlike the other folders, this path is rebuilt on every access and never created here.
     */
    val logsDir: File get() = File(root, "logs")

    /** Именованный [KeyValuePrefs]: `prefs("settings")` → prefs/settings.json. */
    fun prefs(name: String): KeyValuePrefs = KeyValuePrefs.of(File(prefsDir, "$name.json"))
}
