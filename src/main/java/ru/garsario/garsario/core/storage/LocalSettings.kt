package ru.garsario.garsario.core.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okio.Path.Companion.toOkioPath
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.theme.AutumnWallpaperSettings
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.ui.wallpaper.WallpaperMotion

/**
 * One lazy shared instance, because DataStore forbids two active instances over the same file.
 */
internal val xionSettings: DataStore<Preferences> by lazy {
    PreferenceDataStoreFactory.createWithPath(
        produceFile = { File(AppDirs.filesDir, "xion_settings.preferences_pb").toOkioPath() }
    )
}

/**
 * Локальные настройки клиента в Preferences DataStore: экранные предпочтения, состояние
 * просмотренных статусов, сохранённый внешний вид, время напоминаний и прогресс миграции.
 */
@Singleton
class LocalSettings internal constructor(
    private val scope: CoroutineScope,
    private val settingsStore: DataStore<Preferences>,
) {
    /** Конструктор для DI: работает поверх стора `xionSettings`. */
    @Inject
    constructor(@ApplicationScope scope: CoroutineScope) : this(scope, xionSettings)

    /**
     * Общий горячий слепок настроек, из которого читает каждое per-key значение.
     * `null`, пока стор не отдал первое значение; ошибка чтения заменяется пустыми настройками.
     */
    private val prefs: StateFlow<Preferences?> =
        settingsStore.data
            .catch { emit(emptyPreferences()) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /** Per-key flow, отщипывающий своё значение из общего слепка настроек. */
    private fun <T> field(read: (Preferences) -> T, o: T): StateFlow<T> =
        prefs.map { p -> if (p == null) o else read(p) }.stateIn(scope, SharingStarted.Eagerly, o)

    /** Масштаб шрифта; значения вне [TEXT_SCALES] дают дефолт. */
    val textScale: StateFlow<Double> = field({ p ->
        p[KEY_TEXT_SCALE]?.takeIf { it in TEXT_SCALES } ?: TEXT_SCALE_DEFAULT
    }, TEXT_SCALE_DEFAULT)

    /** Слабая сеть: включена по умолчанию. */
    val weakNetMode: StateFlow<Boolean> = field({ p -> p[KEY_WEAK_NET] ?: true }, true)

    /** Владелец, для которого сохранены просмотренные статусы. */
    val statusesSeenOwner: StateFlow<String?> = field({ p -> p[KEY_STATUS_SEEN_OWNER] }, null)

    /** Идентификаторы просмотренных статусов. */
    val statusesSeen: StateFlow<Set<String>> = field({ p -> p[KEY_STATUS_SEEN] ?: emptySet() }, emptySet())

    /** Владелец и набор просмотренных статусов одной парой. */
    val statusesSeenState: StateFlow<Pair<String?, Set<String>>> =
        field({ p -> p[KEY_STATUS_SEEN_OWNER] to (p[KEY_STATUS_SEEN] ?: emptySet()) }, null to emptySet())

    /**
     * Пометить статус [id] просмотренным для [owner], но только если [stillOwner] всё ещё
     * подтверждает владельца в том же edit.
     */
    suspend fun markStatusSeen(owner: String, id: String, stillOwner: () -> Boolean) {
        // The owner check runs inside the edit transaction, so the set is written only if the
        // owner is still current when the write commits. Returning early leaves the stored
        // preferences unchanged.
        settingsStore.edit { p ->
            if (!stillOwner()) return@edit
            // The seen set belongs to a single owner. Switching owners drops the previous set
            // instead of merging it. For example, owner "a" with {1, 2} followed by a mark for
            // owner "b" with id 3 stores owner "b" with {3}. Marking an id that is already present
            // changes nothing.
            val keep = if (p[KEY_STATUS_SEEN_OWNER] == owner) (p[KEY_STATUS_SEEN] ?: emptySet()) else emptySet()
            p[KEY_STATUS_SEEN_OWNER] = owner
            p[KEY_STATUS_SEEN] = keep + id
        }
    }

    /** Режим обоев чата. */
    val chatWallpaper: StateFlow<ChatWallpaperMode> = field({ p ->
        ChatWallpaperMode.fromKey(p[stringPreferencesKey("chat_wallpaper")])
    }, ChatWallpaperMode.Theme)

    /** Движение обоев чата; по умолчанию включено. */
    val wallpaperMotion: StateFlow<Boolean> = field({ p ->
        p[booleanPreferencesKey("chat_wallpaper_motion")] ?: true
    }, true)

    /** Сила анимации обоев чата. */
    val wallpaperStrength: StateFlow<Int> = field({ p ->
        WallpaperMotion.strength(
            p[intPreferencesKey("chat_wallpaper_strength")],
            p[booleanPreferencesKey("chat_wallpaper_motion")],
        )
    }, 0)

    suspend fun setWallpaperStrength(value: Int) {
        settingsStore.edit { it[intPreferencesKey("chat_wallpaper_strength")] = value }
    }

    suspend fun setChatWallpaper(mode: ChatWallpaperMode) {
        settingsStore.edit { it[stringPreferencesKey("chat_wallpaper")] = mode.key }
    }

    suspend fun setWallpaperMotion(on: Boolean) {
        settingsStore.edit { it[booleanPreferencesKey("chat_wallpaper_motion")] = on }
    }

    /** Настройки осенних обоев; каждое значение приводится к 0–100. */
    val autumnWallpaper = field({ p ->
        AutumnWallpaperSettings(
            density = (p[KEY_AUTUMN_DENSITY] ?: 70).coerceIn(0, 100),
            speed = (p[KEY_AUTUMN_SPEED] ?: 70).coerceIn(0, 100),
            brightness = (p[KEY_AUTUMN_BRIGHTNESS] ?: 0).coerceIn(0, 100),
        )
    }, AutumnWallpaperSettings())

    /**
     * The raw value is stored. The reader clamps it to 0–100, so 150 reads back as 100 and -5 as
     * 0.
     */
    suspend fun setAutumnDensity(value: Int) {
        settingsStore.edit { it[KEY_AUTUMN_DENSITY] = value }
    }

    suspend fun setAutumnSpeed(value: Int) {
        settingsStore.edit { it[KEY_AUTUMN_SPEED] = value }
    }

    suspend fun setAutumnBrightness(value: Int) {
        settingsStore.edit { it[KEY_AUTUMN_BRIGHTNESS] = value }
    }

    /** Масштаб шрифта: сохраняется ближайшее значение из [TEXT_SCALES]. */
    suspend fun setTextScale(scale: Double) {
        // The scale is snapped to the nearest allowed value before it is stored. For example, 1.2
        // becomes 1.15 (distance 0.05, against 0.1 to 1.3), and 2.0 becomes 1.5.
        val snapped = TEXT_SCALES.minBy { abs(it - scale) }
        settingsStore.edit { it[KEY_TEXT_SCALE] = snapped }
    }

    suspend fun setWeakNetMode(on: Boolean) {
        settingsStore.edit { it[KEY_WEAK_NET] = on }
    }

    /** Ждёт, пока стор отдаст первый слепок настроек. */
    suspend fun awaitLoaded() {
        // This returns once the store has emitted anything. A failed read still completes it,
        // because the snapshot then holds empty preferences and not null.
        prefs.first { it != null }
    }

    /** На каждом выходе на передний план: дождаться первого слепка настроек, как [awaitLoaded]. */
    suspend fun bootstrapSafetyMode() = awaitLoaded()

    /** Маршрут вывода звука звонка; по умолчанию auto. */
    val audioRoutePref = field({ p ->
        AudioRoutePref.fromKey(p[KEY_AUDIO_ROUTE]) ?: AudioRoutePref.Auto
    }, AudioRoutePref.Auto)

    suspend fun setAudioRoutePref(pref: AudioRoutePref) {
        // The enum's key string is stored. On read, an unrecognised key falls back to Auto.
        settingsStore.edit { it[KEY_AUDIO_ROUTE] = pref.key }
    }

    /** Окно предстоящих дней для события-маркера; вне [1,60] → дефолт 14. */
    val eventBadgeDays = field({ p ->
        val d = p[KEY_EVENT_BADGE_DAYS]
        // A stored value is accepted only within 1..60. Missing or out-of-range values give
        // EVENT_BADGE_DAYS_DEFAULT.
        if (d != null && d in 1..60) d else EVENT_BADGE_DAYS_DEFAULT
    }, EVENT_BADGE_DAYS_DEFAULT)

    /**
     * The raw value is stored. The reader falls back to 14 for anything outside 1..60, so 0 or 90
     * both read back as 14.
     */
    suspend fun setEventBadgeDays(days: Int) {
        settingsStore.edit { it[KEY_EVENT_BADGE_DAYS] = days }
    }

    /** Заглушены ли статусы. */
    val statusesMuted = field({ p -> p[KEY_STATUSES_MUTED] ?: false }, false)

    suspend fun setStatusesMuted(muted: Boolean) {
        settingsStore.edit { it[KEY_STATUSES_MUTED] = muted }
    }

    /** Кнопка возврата в звонок; по умолчанию выключена. */
    val floatingCallReturn = field({ p -> p[KEY_FLOATING_CALL_RETURN] ?: false }, false)

    suspend fun setFloatingCallReturn(enabled: Boolean) {
        settingsStore.edit { it[KEY_FLOATING_CALL_RETURN] = enabled }
    }

    /** Последняя палитра в JSON; null, если не сохранена. */
    val lastPaletteJson = field({ p -> p[KEY_LAST_PALETTE] }, null)

    suspend fun setLastPaletteJson(json: String?) {
        // Passing null removes the key, so lastPaletteJson reads back null rather than a stored
        // empty value.
        settingsStore.edit { if (json == null) it.remove(KEY_LAST_PALETTE) else it[KEY_LAST_PALETTE] = json }
    }

    /** Пара тем в JSON; null, если не сохранена. */
    val themePairJson = field({ p -> p[KEY_THEME_PAIR] }, null)

    suspend fun setThemePairJson(json: String?) {
        // Passing null removes the key, so themePairJson reads back null.
        settingsStore.edit { if (json == null) it.remove(KEY_THEME_PAIR) else it[KEY_THEME_PAIR] = json }
    }

    /** Сохранённый внешний вид в JSON; null, если не сохранён. */
    val appearanceJson = field({ p -> p[KEY_APPEARANCE] }, null)

    /** Есть ли неподтверждённое изменение внешнего вида. */
    val appearancePending = field({ p -> p[KEY_APPEARANCE_PENDING] ?: false }, false)

    suspend fun setAppearance(json: String, pending: Boolean) {
        // Writing json and the pending flag in one edit means the flag is never observed alongside
        // the previous json.
        settingsStore.edit {
            it[KEY_APPEARANCE] = json
            it[KEY_APPEARANCE_PENDING] = pending
        }
    }

    suspend fun setAppearancePending(pending: Boolean) {
        settingsStore.edit { it[KEY_APPEARANCE_PENDING] = pending }
    }

    /**
     * Запись флага неподтверждённого внешнего вида внутри одного edit: [mutate] получает
     * действие записи и сам решает, выполнять ли его.
     */
    @Suppress("NestedCalls")
    internal suspend fun setAppearancePending(
        pending: Boolean,
        mutate: (() -> Unit) -> Boolean,
    ) {
        // Nothing is written unless mutate invokes the action it is given. Calling the action and
        // the surrounding check happen in the same transaction.
        settingsStore.edit { p -> mutate { p[KEY_APPEARANCE_PENDING] = pending } }
    }

    // ─── Время показа напоминаний ───

    /** Время последнего напоминания об уведомлениях; 0, если не сохранено. */
    suspend fun notifPromptAt(): Long = settingsStore.data.first()[KEY_NOTIF_PROMPT_AT] ?: 0L

    suspend fun setNotifPromptAt(ms: Long) {
        settingsStore.edit { it[KEY_NOTIF_PROMPT_AT] = ms }
    }

    /** Время последнего напоминания об экономии батареи; 0, если не сохранено. */
    suspend fun batteryPromptAt(): Long = settingsStore.data.first()[KEY_BATTERY_PROMPT_AT] ?: 0L

    suspend fun setBatteryPromptAt(ms: Long) {
        settingsStore.edit { it[KEY_BATTERY_PROMPT_AT] = ms }
    }

    // ─── Миграция с прежней версии ───

    /** Завершена ли одноразовая миграция с Flutter-версии (`native_migrated_v1`). */
    suspend fun isFlutterMigrated(): Boolean = settingsStore.data.first()[KEY_MIGRATED] ?: false

    suspend fun setFlutterMigrated() {
        settingsStore.edit { it[KEY_MIGRATED] = true }
    }

    /** Отметка сохранённого прогресса миграции; `null`, если её нет. */
    suspend fun migrationStamp(): Long? = settingsStore.data.first()[KEY_MIGRATION_STAMP]

    /**
     * One-shot reads like this one go straight to the store, not through the cached snapshot. They
     * see the latest committed data, and a read error propagates instead of turning into empty
     * settings.
     */
    suspend fun legacySnapshot(): String? = settingsStore.data.first()[KEY_LEGACY_SNAPSHOT]

    suspend fun importedOutboxIds(): Set<String> = settingsStore.data.first()[KEY_IMPORTED_OUTBOX] ?: emptySet()

    /** Сохраняет прогресс прохода миграции одной записью. */
    suspend fun saveMigrationPass(
        stamp: Long?,
        snapshot: String,
        importedIds: Set<String>,
    ) {
        // A single edit commits stamp, snapshot and imported ids together, so a partial pass is
        // never stored.
        settingsStore.edit { p ->
            if (stamp != null) p[KEY_MIGRATION_STAMP] = stamp else p.remove(KEY_MIGRATION_STAMP)
            p[KEY_LEGACY_SNAPSHOT] = snapshot
            // This replaces the stored id set as a whole; it is not merged with the previous set.
            p[KEY_IMPORTED_OUTBOX] = importedIds
        }
    }

    /** Переносит старые настройки одной записью; `null`-значение оставляет текущее. */
    suspend fun importLegacy(
        textScale: Double?,
        weakNetMode: Boolean?,
        audioRoute: AudioRoutePref?,
        eventBadgeDays: Int?,
        statusesMuted: Boolean?,
        notifPromptAt: Long?,
    ) {
        // All non-null values land in one transaction; null fields keep whatever is already
        // stored.
        settingsStore.edit { p ->
            textScale?.let { p[KEY_TEXT_SCALE] = it }
            weakNetMode?.let { p[KEY_WEAK_NET] = it }
            audioRoute?.let { p[KEY_AUDIO_ROUTE] = it.key }
            // This is not range-checked here. A value outside 1..60 reads back as
            // EVENT_BADGE_DAYS_DEFAULT.
            eventBadgeDays?.let { p[KEY_EVENT_BADGE_DAYS] = it }
            statusesMuted?.let { p[KEY_STATUSES_MUTED] = it }
            notifPromptAt?.let { p[KEY_NOTIF_PROMPT_AT] = it }
        }
    }

    /** Стирает данные, привязанные к аккаунту. */
    suspend fun clearUserScoped() {
        // Only account-bound keys are removed. Display preferences, prompt times and migration
        // progress survive.
        settingsStore.edit { p ->
            p.remove(KEY_STATUS_SEEN_OWNER)
            p.remove(KEY_STATUS_SEEN)
            p.remove(KEY_LAST_PALETTE)
            p.remove(KEY_THEME_PAIR)
            p.remove(KEY_APPEARANCE)
            p.remove(KEY_APPEARANCE_PENDING)
        }
    }

    /**
     * These key names are the persisted identifiers. Renaming one makes previously stored values
     * unreachable, and the reader then returns its default.
     */
    companion object {
        /** Допустимые значения масштаба шрифта. */
        val TEXT_SCALES: List<Double> = listOf(0.9, 1.0, 1.15, 1.3, 1.5)

        /** Дефолт масштаба шрифта. */
        const val TEXT_SCALE_DEFAULT: Double = 1.0

        /** Сколько предстоящих дней считаются «скоро» для события-маркера. */
        const val EVENT_BADGE_DAYS_DEFAULT: Int = 14

        // Ключи Preferences DataStore.
        internal val KEY_MIGRATED = booleanPreferencesKey("native_migrated_v1")
        internal val KEY_MIGRATION_STAMP = longPreferencesKey("native_migration_stamp")
        internal val KEY_LEGACY_SNAPSHOT = stringPreferencesKey("native_legacy_snapshot")
        internal val KEY_IMPORTED_OUTBOX = stringSetPreferencesKey("native_imported_outbox")

        internal val KEY_TEXT_SCALE = doublePreferencesKey("text_scale")

        internal val KEY_AUTUMN_DENSITY = intPreferencesKey("autumn_leaf_density")
        internal val KEY_AUTUMN_SPEED = intPreferencesKey("autumn_leaf_speed")
        internal val KEY_AUTUMN_BRIGHTNESS = intPreferencesKey("autumn_background_brightness")

        internal val KEY_WEAK_NET = booleanPreferencesKey("weak_net_mode")
        internal val KEY_AUDIO_ROUTE = stringPreferencesKey("call_audio_route_pref")
        internal val KEY_EVENT_BADGE_DAYS = intPreferencesKey("event_badge_days")
        internal val KEY_STATUSES_MUTED = booleanPreferencesKey("statuses_muted")
        internal val KEY_STATUS_SEEN_OWNER = stringPreferencesKey("statuses_seen_owner")
        internal val KEY_STATUS_SEEN = stringSetPreferencesKey("statuses_seen_ids")
        internal val KEY_FLOATING_CALL_RETURN = booleanPreferencesKey("floating_call_return")
        internal val KEY_NOTIF_PROMPT_AT = longPreferencesKey("notif_prompt_at")
        internal val KEY_BATTERY_PROMPT_AT = longPreferencesKey("battery_prompt_at")

        internal val KEY_LAST_PALETTE = stringPreferencesKey("last_palette_json")
        internal val KEY_THEME_PAIR = stringPreferencesKey("theme_pair_json")

        internal val KEY_APPEARANCE = stringPreferencesKey("appearance_json")
        internal val KEY_APPEARANCE_PENDING = booleanPreferencesKey("appearance_pending")
    }
}
