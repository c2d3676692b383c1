package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.data.KinRepository
import ru.garsario.garsario.feature.tree.family.data.TreeBackgroundImage

/**
 * Настройки семьи: видимость колен, фон дерева и его затемнение. Каждое
 * изменение сразу сохраняется на сервер; локальный override мгновенно
 * отражается в UI, пока сервер подтверждает.
 */
class FamilySettingsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repo: KinRepository,
) : ViewModel() {

    private val route = savedStateHandle.toRoute<FamilySettingsRoute>()
    val familyId = route.familyId
    val familyName = route.familyName

    private val stored = repo.prefs(familyId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, repo.prefsNow(familyId))
    private val local = MutableStateFlow<FamilyPrefs?>(null)

    /**
     * A non-null local value always wins over stored.
     */
    val prefs = combine(stored, local) { s, l -> l ?: s }
        .stateIn(viewModelScope, SharingStarted.Eagerly, stored.value)

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    /**
     * Buffered so that trySend keeps messages while nobody collects.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)

    /** Сбои (отказ сервера, битая картинка) — разовым сообщением. */
    val messages: Flow<String> = _messages.receiveAsFlow()

    // Локальное значение имеет приоритет, пока оно ещё не подтверждено
    // сервером: как только stored совпал с ним, override сбрасывается.
    init {
        viewModelScope.launch {
            // The override is cleared only when the stored value equals it in every field. Until
            // then it keeps winning over stored.
            stored.collect { s -> if (local.value == s) local.value = null }
        }
    }

    fun setVisibility(kolen: Int) = save(prefs.value.copy(visibilityKolen = kolen))

    fun resetBackground() = save(prefs.value.copy(bgUrl = null))

    /** Шторка затемнения ездит пальцем лишь локально; сервер — по отпусканию. */
    fun dragLighten(value: Double) {
        // Nothing is sent to the server until commitLighten.
        local.value = prefs.value.copy(bgLighten = value)
    }

    fun commitLighten() = save(prefs.value)

    /** Подготовка картинки → загрузка → фон сразу в настройках. */
    fun pickBackground(source: File) {
        // A pick is dropped while any upload or save is running, since save also sets busy.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            var file: File? = null
            try {
                // Cancellation is rethrown so that clearing the scope is not shown to the user as
                // a failure.
                file = try { TreeBackgroundImage.prepare(source) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    // Картинку не удалось подготовить — до сервера дело не дошло.
                    _messages.trySend("Ошибка загрузки: не удалось открыть картинку")
                    // Returning from launch still runs the outer finally, so busy is reset. File
                    // is still null here, so nothing is deleted.
                    return@launch
                }
                try {
                    val url = repo.uploadImage(file)
                    // Built from the current prefs after the upload, so changes made during the
                    // upload are kept.
                    val next = prefs.value.copy(bgUrl = url)
                    local.value = next  // между загрузкой и POST новый URL уже виден
                    repo.savePrefs(familyId, next)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    local.value = null
                    // упасть может и загрузка, и последующее сохранение настроек
                    _messages.trySend("Ошибка загрузки: ${ApiErrors.message(e)}")
                }
            } finally {
                // The prepared file is deleted whether the upload and save succeeded or failed.
                file?.delete()
                _busy.value = false
            }
        }
    }

    private fun save(next: FamilyPrefs) {
        // оптимистично сразу; финальное состояние — за сервером (ошибка → откат)
        local.value = next
        _busy.value = true
        viewModelScope.launch {
            try {
                repo.savePrefs(familyId, next)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                local.value = null
                _messages.trySend("Не удалось сохранить: ${ApiErrors.message(e)}")
            } finally {
                _busy.value = false
            }
        }
    }
}
