/*
 * Tracks "type:id" keys of reported content so callers can hide it, exposes them as a state flow,
 * and persists every change through the injected load and save functions. Storage errors are
 * swallowed, which leaves the in-memory set as the working state.
 */
package ru.garsario.garsario.feature.safety.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Множество target-key'ев ("{type}:{id}") контента, на который пользователь
 * отправил жалобу — такой контент скрывается сразу.
 *
 * Хранится в "xion_reported"; хранит не больше 500 последних ключей.
 */
@Singleton
class ReportedContent(
    private val load: () -> Set<String>,
    private val save: (Set<String>) -> Unit,
) : SessionHooks {
    /**
     * Binds load and save to a string set in the prefs store, and a missing set reads as empty.
     */
    @Inject
    constructor() : this(
        { prefs().getStringSet(KEY, emptySet())?.toSet() ?: emptySet() },
        { v -> prefs().edit().putStringSet(KEY, v).apply() },
    )

    /**
     * A failing load starts with an empty set instead of throwing during construction.
     */
    private val _keys = MutableStateFlow(runCatching { load() }.getOrDefault(emptySet()))
    val keys: StateFlow<Set<String>> = _keys.asStateFlow()

    fun isHidden(type: ReportTargetType, id: String): Boolean =
        _keys.value.contains(ReportKeys.key(type, id))

    /** Жалоба на пользователя НЕ скрывает контент. */
    fun hide(target: ReportTarget) {
        if (target.type == ReportTargetType.User) return
        _keys.update { cur ->
            val next = ((cur - target.key).toMutableList() + target.key).takeLast(MAX).toSet()
            // A failed save is ignored, and the in-memory set still changes.
            runCatching { save(next) }
            next
        }
    }

    override suspend fun wipeUserData() {
        _keys.value = emptySet()
        runCatching { save(emptySet()) }
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        cleanup.mutate {
            _keys.value = emptySet()
            runCatching { save(emptySet()) }
        }
    }

    private companion object {
        const val PREFS = "xion_reported"
        const val KEY = "keys"
        const val MAX = 500

        fun prefs(): KeyValuePrefs = AppDirs.prefs(PREFS)
    }
}
