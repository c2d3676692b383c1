/*
 * Holds the chosen call background and mask as state flows, persists the pin and mask ids, and
 * checks every id against CallBackgroundMaskCatalog. Every change goes through select, which swaps
 * in a new Snapshot, so deliver and status reject work that began under an older one. Instances
 * created by forCall share one pinned flow.
 */
package ru.garsario.garsario.core.calls.effects

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs

/** Хранит выбор фона и маски камеры для звонка. */
class CallEffectsSettings(
    private val prefs: KeyValuePrefs,
    pinState: MutableStateFlow<String>? = null,
) {
    companion object {
        val shared: CallEffectsSettings by lazy {
            CallEffectsSettings(AppDirs.prefs("call-effects"))
        }
        private const val PIN = "pinned_background_id"
        private const val MASK = "mask_id"
    }

    data class Snapshot(val choice: CameraEffectChoice, val revision: Long)

    private val backgroundIds = CallBackgroundMaskCatalog.backgrounds.mapTo(HashSet()) { it.id }
    private val effectIds = CallBackgroundMaskCatalog.masks.mapTo(HashSet()) { it.id }
    /**
     * If the pin key is missing, the id stored under background_id is read instead and then
     * written under the pin key. This runs in every instance, including those created by forCall.
     */
    private val initialPin = if (prefs.contains(PIN)) readId(PIN, backgroundIds) else readId(
        "background_id",
        backgroundIds,
    ).also { prefs.edit().putString(PIN, it).apply() }
    /**
     * When a shared pinState is passed, the local initialPin is ignored, so all call instances see
     * the same pin.
     */
    private val _pinned = pinState ?: MutableStateFlow(initialPin)
    val pinned: StateFlow<String> = _pinned.asStateFlow()

    private val _selection = MutableStateFlow(
        CameraEffectChoice(
            backgroundId = _pinned.value,
            effectId = readId(MASK, effectIds),
        ),
    )
    val selection: StateFlow<CameraEffectChoice> = _selection.asStateFlow()

    private val _status = MutableStateFlow(CameraEffectStatus.Off)
    val status: StateFlow<CameraEffectStatus> = _status.asStateFlow()
    private var statusOwner: Any? = null

    /**
     * Snapshots are compared by identity, not equality. For example, a revision 3 snapshot
     * captured before selectBackground runs is a different object from the new revision 4, so
     * deliver returns false.
     */
    @Volatile
    internal var snapshot: Snapshot = Snapshot(_selection.value, 0L)
        private set

    /** Новый экземпляр для звонка с общим состоянием закрепления. */
    internal fun forCall(): CallEffectsSettings = CallEffectsSettings(prefs, _pinned)

    /**
     * With force, select creates a fresh snapshot even when the choice is unchanged, which
     * discards any results prepared before the call.
     */
    @Synchronized
    /** Применяет закрепленный фон и принудительно обновляет снимок. */
    fun beginCall() {
        select(_selection.value.copy(backgroundId = _pinned.value), force = true)
    }

    /**
     * Unknown ids are ignored, and the selected background is not persisted; only the pin is.
     */
    @Synchronized
    fun selectBackground(id: String) {
        if (id in backgroundIds) select(_selection.value.copy(backgroundId = id))
    }

    @Synchronized
    fun selectEffect(id: String) {
        if (id !in effectIds || id == _selection.value.effectId) return
        prefs.edit().putString(MASK, id).apply()
        select(_selection.value.copy(effectId = id))
    }

    @Synchronized
    /** Закрепление доступно только для выбранного фона. */
    fun togglePin() {
        val active = _selection.value.backgroundId
        // Pinning the active id again unpins it: if forest is both pinned and active, the pin
        // becomes none.
        if (active == "none") return
        setPin(if (_pinned.value == active) "none" else active)
    }

    @Synchronized
    fun clear() {
        prefs.edit().putString(PIN, "none").putString(MASK, "none").apply()
        _pinned.value = "none"
        select(CameraEffectChoice())
    }

    @Synchronized
    internal fun deliver(expected: Snapshot, action: () -> Unit): Boolean {
        if (snapshot !== expected) return false
        action()
        return true
    }

    @Synchronized
    internal fun status(expected: Snapshot, owner: Any, value: CameraEffectStatus) {
        if (snapshot !== expected) return
        statusOwner = owner
        _status.value = value
    }

    /**
     * Only the owner that last set the status through the current snapshot can reset it, so a
     * stale owner cannot switch off another owner's status.
     */
    @Synchronized
    internal fun clearStatus(owner: Any) {
        if (statusOwner !== owner) return
        statusOwner = null
        _status.value = CameraEffectStatus.Off
    }

    private fun select(choice: CameraEffectChoice, force: Boolean = false) {
        if (choice == _selection.value && !force) return
        // Новый снимок делает устаревшими результаты, ожидающие доставки.
        snapshot = Snapshot(choice, snapshot.revision + 1L)
        _selection.value = choice
        statusOwner = null
        _status.value = CameraEffectStatus.Off
    }

    private fun setPin(id: String) {
        prefs.edit().putString(PIN, id).apply()
        _pinned.value = id
    }

    /**
     * A missing id, or one absent from the catalog, falls back to none.
     */
    private fun readId(key: String, allowed: Set<String>): String =
        prefs.getString(key, null).takeIf { it in allowed } ?: "none"
}
