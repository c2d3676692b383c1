package ru.garsario.garsario.core.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsario.garsario.core.log.Log

/**
 * Настройки настольного приложения: уведомления, трей и автозагрузка.
 *
 * Значения лежат в [KeyValuePrefs]. Автозагрузка хранится в ключе `Run`
 * реестра, из которого Windows запускает приложение при входе.
 */
@Singleton
class DesktopPrefs @Inject constructor() {

    private val prefs = AppDirs.prefs("desktop")

    /**
     * Each flow is seeded once from the stored value. Later edits to desktop.json made outside
     * these setters are not picked up.
     */
    private val _notifications = MutableStateFlow(prefs.getBoolean(KEY_NOTIFY, true))

    /** Показывать всплывающие уведомления. */
    val notifications: StateFlow<Boolean> = _notifications.asStateFlow()

    private val _sound = MutableStateFlow(prefs.getBoolean(KEY_SOUND, true))

    /** Звук вместе с уведомлением. */
    val sound: StateFlow<Boolean> = _sound.asStateFlow()

    private val _dndUntil = MutableStateFlow(prefs.getLong(KEY_DND_UNTIL, 0L))

    /** До какого момента не беспокоить, эпоха в миллисекундах; 0 — не активен. */
    val dndUntil: StateFlow<Long> = _dndUntil.asStateFlow()

    /**
     * Крестик сворачивает окно в трей вместо того, чтобы закрыть программу.
     */
    private val _closeToTray = MutableStateFlow(prefs.getBoolean(KEY_CLOSE_TO_TRAY, true))
    val closeToTray: StateFlow<Boolean> = _closeToTray.asStateFlow()

    /**
     * Запускать ли приложение вместе с системой. Хранится только в ключе `Run` реестра.
     */
    private val _autostart = MutableStateFlow(readAutostart())
    val autostart: StateFlow<Boolean> = _autostart.asStateFlow()

    /** Активен ли режим «не беспокоить»: бессрочно ([FOREVER]) или до [dndUntil]. */
    val dndActive: Boolean
        get() = _dndUntil.value.let { it == FOREVER || it > System.currentTimeMillis() }

    fun setNotifications(on: Boolean) {
        _notifications.value = on
        prefs.edit().putBoolean(KEY_NOTIFY, on).apply()
    }

    fun setSound(on: Boolean) {
        _sound.value = on
        prefs.edit().putBoolean(KEY_SOUND, on).apply()
    }

    /**
     * FOREVER means an indefinite pause. 0 or any past moment leaves it inactive.
     */
    fun setDnd(untilMs: Long) {
        _dndUntil.value = untilMs
        prefs.edit().putLong(KEY_DND_UNTIL, untilMs).apply()
    }

    fun setCloseToTray(on: Boolean) {
        _closeToTray.value = on
        prefs.edit().putBoolean(KEY_CLOSE_TO_TRAY, on).apply()
    }

    /**
     * Включить или убрать запуск при входе. Возвращает true при успехе,
     * false при ошибке.
     */
    fun setAutostart(on: Boolean): Boolean {
        // Only the enabling branch needs this, so turning autostart off works even when not
        // started from XION.exe.
        val exe = installedExe()
        return runCatching {
            if (on) {
                // A missing exe throws here and is caught below, so the call logs a warning and
                // returns false.
                requireNotNull(exe) { "не установлено" }
                // Путь в кавычках — на случай пробелов; `--minimized` — запуск свёрнутым.
                Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER,
                    RUN_KEY,
                    RUN_VALUE,
                    "\"$exe\" --minimized",
                )
            } else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)) {
                // Deleting only an existing value lets turning off an already-off autostart still
                // succeed.
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
            }
            // The flow changes only after the registry write succeeded. On failure it keeps the
            // old value.
            _autostart.value = on
            true
        }.onFailure { Log.w("XionPrefs", "запуск при входе: ${it.message}") }
            .getOrDefault(false)
    }

    /** Можно ли включить автозапуск: программа запущена из установленного exe. */
    val canAutostart: Boolean
        get() = installedExe() != null

    /**
     * The XION value being present counts as on, whatever path it holds. Any registry error reads
     * as off.
     */
    private fun readAutostart(): Boolean = runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
    }.getOrDefault(false)

    /** Полный путь к запущенному XION.exe или null. */
    private fun installedExe(): String? {
        val command = ProcessHandle.current().info().command().orElse(null) ?: return null
        // The match ignores case. A process launched any other way, for example through a JVM
        // launcher, yields null, so autostart stays unavailable.
        if (!command.endsWith("XION.exe", ignoreCase = true)) return null
        return command
    }

    companion object {
        const val FOREVER = Long.MAX_VALUE
        private const val KEY_NOTIFY = "notifications"
        private const val KEY_SOUND = "notification_sound"
        private const val KEY_DND_UNTIL = "dnd_until"
        private const val KEY_CLOSE_TO_TRAY = "close_to_tray"
        private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        private const val RUN_VALUE = "XION"
    }
}
