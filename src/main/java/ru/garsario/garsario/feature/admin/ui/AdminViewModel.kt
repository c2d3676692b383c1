package ru.garsario.garsario.feature.admin.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.admin.data.AdminRepository
import ru.garsario.garsario.feature.admin.data.AdminStats
import ru.garsario.garsario.feature.admin.data.AdminUser
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.JpegPrep
import ru.garsario.garsario.feature.profile.data.uploadErrorReason
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository

/**
 * Экран-админка: статистика, список посетителей с поиском и тумблерами,
 * общее фото наследия.
 */
class AdminViewModel @Inject constructor(
    private val repo: AdminRepository,
    private val appSettings: AppSettingsRepository, // фото наследия живёт в настройках приложения
    auth: AuthRepository,
    @IoDispatcher private val io: CoroutineDispatcher, // JpegPrep/IO — не на Main
) : ViewModel() {

    private val _stats = MutableStateFlow<Loadable<AdminStats>>(Loadable.Loading)
    val stats = _stats.asStateFlow()

    private val _users = MutableStateFlow<Loadable<List<AdminUser>>>(Loadable.Loading)
    val users = _users.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing = _refreshing.asStateFlow()

    /** Текущее фото наследия: одно на всех. */
    val heritageUrl = appSettings.state
        .map { it.heritageImageUrl }
        .stateIn(viewModelScope, SharingStarted.Eagerly, appSettings.state.value.heritageImageUrl)

    /** Идёт загрузка фото наследия. */
    private val _heritageBusy = MutableStateFlow(false)
    val heritageBusy = _heritageBusy.asStateFlow()

    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    /** Одноразовые сообщения: ошибка тумблера / загрузки фото наследия. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each message to only one collector, so a message is shown once even if
     * the screen resubscribes.
     */
    val messages = _messages.receiveAsFlow()

    /** id текущего админа */
    val myId: String? = auth.state.value.user?.id

    private var usersJob: Job? = null

    init {
        loadStats()
        // Initial loads run at construction, and drop(1) below keeps the empty starting query from
        // triggering a second load.
        loadUsers()
        // Поиск дебаунсится: быстрый набор даёт одно обращение, а не несколько.
        // drop(1) — начальное значение StateFlow не действие пользователя.
        viewModelScope.launch {
            _query
                .drop(1)
                .map { it.trim() } // тримнутый дубль не перезапускает запрос
                .distinctUntilChanged()
                .debounce(QUERY_DEBOUNCE_MS)
                .collect { loadUsers() }
        }
    }

    fun setQuery(q: String) {
        _query.value = q
    }

    /** Pull-to-refresh. */
    fun refresh() {
        viewModelScope.launch {
            _refreshing.value = true
            // Stats and users load in parallel, and the spinner stays on until both finish,
            // whether each one succeeds or fails.
            val a = launch { loadStatsNow() }
            val b = launch { loadUsersNow() }
            a.join()
            b.join()
            _refreshing.value = false
        }
    }

    private fun loadStats() {
        viewModelScope.launch { loadStatsNow() }
    }

    private suspend fun loadStatsNow() {
        _stats.value = try {
            Loadable.Ready(repo.stats())
        } catch (e: Exception) {
            Loadable.Failed("Ошибка статистики: ${ApiErrors.message(e)}")
        }
    }

    private fun loadUsers() {
        // Each new search cancels the previous list load, so a reply for older text cannot
        // overwrite a reply for newer text.
        usersJob?.cancel()
        usersJob = viewModelScope.launch { loadUsersNow() }
    }

    private suspend fun loadUsersNow() {
        // Уже есть список — обновляем молча, иначе первый показ показывает крутилку.
        if (_users.value !is Loadable.Ready) _users.value = Loadable.Loading
        _users.value = try {
            // The query is read when the request starts, so the text current at that moment is
            // sent, not the text that triggered the load.
            Loadable.Ready(repo.users(_query.value))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Loadable.Failed("Ошибка: ${ApiErrors.message(e)}")
        }
    }

    /** Тумблер «Админ»: шлём ПРОТИВОПОЛОЖНОЕ текущему; ошибка уходит в
     * сообщения, список перезагружается в любом случае. */
    fun toggleAdmin(user: AdminUser) {
        viewModelScope.launch {
            try {
                repo.setAdmin(user.id, !user.isAdmin)
            } catch (e: Exception) {
                _messages.send("Не получилось: ${ApiErrors.message(e)}")
            }
            // The list reloads even after a failed call, so the switch snaps back to the server's
            // value instead of keeping the tapped state.
            loadUsersNow()
        }
    }

    /** Тумблер «Доступ». */
    fun toggleActive(user: AdminUser) {
        viewModelScope.launch {
            try {
                repo.setActive(user.id, !user.isActive)
            } catch (e: Exception) {
                _messages.send("Не получилось: ${ApiErrors.message(e)}")
            }
            loadUsersNow()
        }
    }

    /** Выбрал фото наследия → готовим JPEG и заливаем сейчас же. Временный файл
     * живёт под cacheDir/heritage/ и удаляется сразу после. Повторный вызов во
     * время загрузки игнорируется, чтобы не запустить два аплоада параллельно. */
    fun uploadHeritage(source: File) {
        if (_heritageBusy.value) return
        viewModelScope.launch {
            _heritageBusy.value = true
            // The timestamp gives each upload its own file name, so a leftover file from an
            // earlier run is never reused.
            val temp = File(AppDirs.cacheDir, "heritage/heritage_${System.currentTimeMillis()}.jpg")
            try {
                // Image preparation runs off the main thread.
                withContext(io) { JpegPrep.prepare(source, temp, HERITAGE_MAX_SIDE, HERITAGE_QUALITY) }
                val url = repo.uploadHeritage(temp)
                appSettings.applyHeritage(url)
                _messages.send("Фото наследия обновлено для всех")
            } catch (e: Exception) {
                _messages.send("Ошибка: ${uploadErrorReason(e)}")
            } finally {
                // Runs on success and on failure, so the temporary JPEG never outlives the
                // attempt, and the busy flag always clears.
                withContext(io) { temp.delete() }
                _heritageBusy.value = false
            }
        }
    }

    private companion object {
        /**
         * With 400 ms, typing "abc" quickly sends one request instead of three.
         */
        const val QUERY_DEBOUNCE_MS = 400L

        // Предельная длинная сторона и качество JPEG для фото наследия.
        const val HERITAGE_MAX_SIDE = 2000
        const val HERITAGE_QUALITY = 92
    }
}
