package ru.garsario.garsario.core.theme

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.time.Duration
import java.time.LocalDateTime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.storage.LocalSettings

/**
 * Single source of truth for the app theme.
 *
 * - [pair] — the light/dark palette registry ([ThemePair]); persisted across restarts.
 * - [appearance] — the *when* (System / Light / Dark / Schedule); persisted.
 * - [palette] — the *resolved, ready-to-paint* [AppPalette]. UI binds only to
 *   this, so recomposition happens only when the actual colours change.
 *
 * On Windows "System" follows the OS theme ([isWindowsDark], read from the
 * registry directly, sampled on a slow poll — JNA).
 */
@Singleton
class ThemeController @Inject constructor(
    private val settings: LocalSettings,
    @ApplicationScope private val scope: CoroutineScope,
) {

    private val _pair = MutableStateFlow(ThemePair.Default)
    val pair: StateFlow<ThemePair> = _pair.asStateFlow()

    private val _appearance = MutableStateFlow(Appearance())
    val appearance: StateFlow<Appearance> = _appearance.asStateFlow()

    private val _palette = MutableStateFlow(AppPalette.lightDefault)
    val palette: StateFlow<AppPalette> = _palette.asStateFlow()

    private val systemDark = MutableStateFlow(isWindowsDark())

    // Once the user picks a mode, we stop auto-suggesting the dark/light flip.
    @Volatile private var appearanceChosen = false

    init {
        // Poll the OS theme (JNA registry read) at a modest interval.
        scope.launch {
            while (true) {
                delay(5_000)
                val now = isWindowsDark()
                if (now != systemDark.value) {
                    systemDark.value = now
                    recompute()
                }
            }
        }
        // Sleep until the next dusk/dawn boundary instead of polling on a timer.
        // collectLatest re-arms this loop whenever the appearance changes.
        scope.launch {
            _appearance.collectLatest { a ->
                if (a.mode != ThemeMode.Schedule) return@collectLatest
                while (true) {
                    val now = LocalDateTime.now()
                    val next = DarkSchedule.nextChange(now, a.from, a.to)
                    // The extra second lands the wake-up just past the boundary, so recompute sees
                    // the new side. Example: now 18:59:58, next 19:00:00 gives a 3,000 ms delay.
                    delay(Duration.between(now, next).toMillis() + 1_000)
                    recompute()
                }
            }
        }
    }

    /** Restore the saved pair + appearance (migrating a legacy single palette). */
    suspend fun restoreSaved() {
        // Settings values are read only after loading finishes, so a stored choice is not mistaken
        // for an absent one.
        settings.awaitLoaded()
        // The legacy palette is read even when a pair exists, because its darkness still decides
        // the default mode below.
        val legacy = settings.lastPaletteJson.value?.let(::parse)?.let { AppPalette.fromJson(it) }
        // A saved pair wins; the legacy palette is wrapped as a single-palette pair only when no
        // pair is stored.
        val restoredPair = parse(settings.themePairJson.value)?.let { ThemePair.fromJson(it) }
            ?: legacy?.let { ThemePair.single(it) }
        restoredPair?.let { _pair.value = it }

        val saved = parse(settings.appearanceJson.value)?.let { Appearance.fromJson(it) }
        if (saved != null) {
            // A persisted appearance counts as a user choice, so suggestModeFromTheme will not
            // override it after restart.
            appearanceChosen = true
            _appearance.value = saved
        } else if (legacy?.isDark == true) {
            // A legacy saved dark palette implies dark mode.
            _appearance.value = Appearance(ThemeMode.Dark)
        }
        recompute()
    }

    /** Re-sample the OS theme and recompute. */
    fun refresh() {
        systemDark.value = isWindowsDark()
        recompute()
    }

    /** Apply and persist the palette registry. */
    fun setPair(p: ThemePair) {
        _pair.value = p
        recompute()
        // Memory updates first so the UI reacts at once; the write follows asynchronously.
        scope.launch { settings.setThemePairJson(p.toJson().toString()) }
    }

    /**
     * Apply and persist a theme/appearance choice; [pending] is stored alongside it.
     */
    fun setAppearance(a: Appearance, pending: Boolean) {
        appearanceChosen = true
        _appearance.value = a
        recompute()
        scope.launch { settings.setAppearance(a.toJson().toString(), pending) }
    }

    /**
     * Pick a mode based on the palette you just applied (Dark for a dark theme,
     * otherwise System), unless the user has already chosen a mode.
     */
    fun suggestModeFromTheme(dark: Boolean) {
        if (appearanceChosen) return
        setAppearance(Appearance(if (dark) ThemeMode.Dark else ThemeMode.System), pending = false)
    }

    private fun recompute() {
        val a = _appearance.value
        val nowTime = LocalDateTime.now().toLocalTime()
        val resolvedDark = a.isDark(systemDark.value, nowTime)

        val newPalette = _pair.value.pick(resolvedDark)
        // Persist only on a real change, so the poll and schedule loops do not rewrite settings
        // every tick.
        if (newPalette != _palette.value) {
            _palette.value = newPalette
            scope.launch { settings.setLastPaletteJson(newPalette.toJson().toString()) }
        }
    }

    /**
     * Malformed JSON or a non-object root yields null, so restore falls back instead of throwing.
     */
    private fun parse(s: String?) = s?.let { runCatching { xionJson.parseToJsonElement(it).jsonObject }.getOrNull() }

    /** Windows dark-mode flag from `AppsUseLightTheme` (0 ⇒ dark). Failures ⇒ light. */
    private fun isWindowsDark(): Boolean = runCatching {
        // Throws when the key or value is absent; runCatching maps that to light.
        Advapi32Util.registryGetIntValue(
            WinReg.HKEY_CURRENT_USER,
            "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "AppsUseLightTheme",
        ) == 0
    }.getOrDefault(false)
}
