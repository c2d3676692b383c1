/*
 * Backs the themes screen. The theme list lives in `_list`, which is filled from the repository's
 * saved copy and then from a fresh fetch. It is reloaded whenever a socket event name starts with
 * `theme:`. Appearance, palette and wallpaper values are passed straight through from
 * `ThemeController` and `LocalSettings`, and each setter writes them in its own coroutine. Admin
 * actions go through `admin`, which reloads the list quietly and sends a short message to the
 * `messages` channel.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.theme.ThemeMode
import ru.garsario.garsario.core.theme.ThemePair
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.ui.TextSizeSteps
import ru.garsario.garsario.feature.themes.data.AppThemeDto
import ru.garsario.garsario.feature.themes.data.ThemeGroup
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.feature.themes.data.ThemeRepository
import ru.garsario.garsario.feature.themes.data.ThemeSelector

// ViewModel экрана тем: список тем, обои чата, размер текста и режим оформления.
class ThemesViewModel @Inject constructor(
    private val repo: ThemeRepository,
    private val selector: ThemeSelector,
    themes: ThemeController,
    socket: SocketService,
    private val local: LocalSettings,
    settings: AppSettingsRepository,
) : ViewModel() {

    sealed interface ListState {
        data object Loading : ListState
        data class Loaded(val themes: List<AppThemeDto>) : ListState {
            /**
             * Computed once from `themes` when the `Loaded` object is built, so the groups always
             * match that exact list.
             */
            val groups: List<ThemeGroup> = ThemePairs.groups(themes)
        }
        data class Failed(val message: String) : ListState
    }

    private val _list = MutableStateFlow<ListState>(ListState.Loading)
    val list: StateFlow<ListState> = _list.asStateFlow()

    val pair: StateFlow<ThemePair?> = themes.pair
    val palette = themes.palette
    val appearance = themes.appearance

    /**
     * With a buffered channel, `send` only suspends when the buffer is full. Because of
     * `receiveAsFlow`, each message goes to a single collector and is not broadcast.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()
    private var loadJob: Job? = null
    val chatWallpaper = local.chatWallpaper
    val wallpaperStrength = local.wallpaperStrength
    val autumnWallpaper = local.autumnWallpaper
    fun setAutumnDensity(value: Int) { viewModelScope.launch { local.setAutumnDensity(value) } }
    fun setAutumnSpeed(value: Int) { viewModelScope.launch { local.setAutumnSpeed(value) } }
    fun setAutumnBrightness(value: Int) { viewModelScope.launch { local.setAutumnBrightness(value) } }
    // При открытии и при каждом событии сокета `theme:` список тем грузится заново.
    init {
        load()
        viewModelScope.launch {
            socket.events.collect { e -> if (e.name.startsWith("theme:")) load(quiet = true) }
        }
    }

    // Сначала показываем сохранённый список, если он есть, затем грузим свежий.
    // При `quiet` состояние загрузки не показываем.
    fun load(quiet: Boolean = false) {
        // Cancelling the previous job matters when several socket events arrive close together.
        // Only the newest load writes `_list`, so an older, slower fetch cannot overwrite a newer
        // result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The saved copy is read only while nothing is loaded yet. A failed read or an empty
            // list leaves the state unchanged.
            if (_list.value !is ListState.Loaded) {
                runCatching { repo.saved() }.getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { _list.value = ListState.Loaded(it) }
            }
            // A quiet reload keeps the current state on screen, for example `Failed`, until the
            // fetch finishes.
            if (!quiet && _list.value !is ListState.Loaded) _list.value = ListState.Loading
            // Cancellation is rethrown so that a load cancelled by a newer one never ends up as
            // `Failed`.
            try { _list.value = ListState.Loaded(repo.list()) }
            catch (e: CancellationException) { throw e }
            // Список уже на экране — ошибку не показываем.
            catch (e: Exception) {
                // If the saved copy or an earlier fetch is already shown, a failed fetch keeps
                // that list.
                if (_list.value is ListState.Loaded) return@launch
                _list.value = ListState.Failed("Ошибка: ${ApiErrors.message(e)}")
            }
        }
    }

    // Тема применяется сразу; если сохранить выбор не удалось, показываем сообщение.
    fun choose(group: ThemeGroup) {
        // Choosing does nothing until a list is loaded.
        val themes = (_list.value as? ListState.Loaded)?.themes ?: return
        val saved = selector.choose(group, themes)
        viewModelScope.launch {
            if (!saved.await()) {
                _messages.send("Тема применена, но не сохранилась — проверьте интернет")
            }
        }
    }

    fun setWallpaperStrength(value: Int) {
        viewModelScope.launch { local.setWallpaperStrength(value) }
    }

    fun setWallpaper(mode: ChatWallpaperMode) { viewModelScope.launch { local.setChatWallpaper(mode) } }
    val adminBackground = settings.state

    val textScale = local.textScale

    fun setTextScaleIndex(index: Int) { viewModelScope.launch { local.setTextScale(TextSizeSteps.scaleAt(index)) } }

    /**
     * Changes only the mode. The existing `from` and `to` times are kept.
     */
    fun setMode(mode: ThemeMode) = selector.setAppearance(appearance.value.copy(mode = mode))

    /**
     * Setting either time also switches the mode to `Schedule`.
     */
    fun setDarkFrom(t: LocalTime) =
        selector.setAppearance(appearance.value.copy(mode = ThemeMode.Schedule, from = t))

    fun setDarkTo(t: LocalTime) =
        selector.setAppearance(appearance.value.copy(mode = ThemeMode.Schedule, to = t))

    /**
     * Админ: текущая пара сохраняется в каталог как новая тема, светлой и тёмной версией; обе
     * версии получают новую общую семью, чтобы в каталоге они сложились в одну пару.
     */
    fun createFromCurrent(name: String) = admin("Тема сохранена") {
        // When there is no current pair, the block returns normally, so `admin` still reloads the
        // list and sends the success message.
        val current = pair.value ?: return@admin
        val family = UUID.randomUUID().toString()
        // A blank name becomes "Тема". The two versions are created one after the other, so if the
        // second call throws, the light version stays and an error message is sent.
        repo.create(name.trim().ifEmpty { "Тема" }, current.light.copy(family = family).toJson())
        repo.create(name.trim().ifEmpty { "Тема" }, current.dark.copy(family = family).toJson())
    }

    /** Админ: переименовать обе версии темы. */
    fun rename(group: ThemeGroup, name: String) = admin("Тема переименована") {
        // Each version that exists is updated with its own palette, and only the name changes.
        listOfNotNull(group.light, group.dark).forEach { repo.update(it.id, name.trim(), it.palette) }
    }

    /** Админ: тема по умолчанию для тех, кто свою не выбирал. */
    fun setDefault(group: ThemeGroup) = admin("Тема по умолчанию изменена") {
        // Uses the light version's id, or the dark one if there is no light version. If neither
        // exists, nothing is sent but the success message still appears.
        repo.setDefault((group.light ?: group.dark ?: return@admin).id)
    }

    fun delete(group: ThemeGroup) = admin("Тема удалена") {
        // Versions are deleted one at a time. An exception stops any remaining deletion.
        listOfNotNull(group.light, group.dark).forEach { repo.delete(it.id) }
    }

    private fun admin(done: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                // `load` starts its own job, so `done` is sent before the reload finishes.
                load(quiet = true)
                _messages.send(done)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send("Ошибка: ${ApiErrors.message(e)}")
            }
        }
    }
}
