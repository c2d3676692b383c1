/*
 * Backs the settings screen by exposing user, theme, local and shared settings as flows, and by
 * turning user actions into coroutines that save settings, check for updates or log out. Results
 * and errors reach the UI as one-off strings through a buffered channel exposed as messages. The
 * user and the appearance label are adapted by UserModelFlow and AppearanceShortFlow and then made
 * into eagerly started state flows seeded from current values. Logout runs in the application
 * scope and is guarded by the loggingOut flag.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.update.UpdateCheckResult
import ru.garsario.garsario.core.update.UpdateService
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadSettings
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.themes.ui.appearanceShortLabel

class SettingsViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val local: LocalSettings,
    private val appSettings: AppSettingsRepository,
    private val chats: ChatListRepository,
    badge: SettingsBadge,
    private val updates: UpdateService,
    themes: ThemeController,
    private val safety: SafetyRepository,
    @ApplicationScope private val appScope: CoroutineScope,
    /** Настройки авто-скачивания медиа. */
    val autoDownloadSettings: AutoDownloadSettings,
) : ViewModel() {
    /** Ссылки на юридические документы. */
    val legalUrls = safety.legalUrls

    /** Поддерживаются ли админ-жалобы. */
    val reportsSupported = safety.adminReportsSupported

    /** Для админа обновляет список открытых жалоб. */
    fun onShown() {
        // Only admins reload open reports; a null user counts as non-admin, so nothing is
        // refreshed.
        if (auth.state.value.user?.isAdmin == true) {
            safety.refreshOpenReports()
        }
    }

    /**
     * Started eagerly and seeded with the current user, so value is correct before the UI
     * collects; as a StateFlow it does not re-emit a user equal to the previous one.
     */
    val user = UserModelFlow(auth.state).stateIn(
        viewModelScope, SharingStarted.Eagerly, auth.state.value.user
    )
    /**
     * The seed uses the same appearanceShortLabel call as the collector, so the first value
     * matches later emissions.
     */
    val appearanceShort = AppearanceShortFlow(themes.appearance).stateIn(
        viewModelScope, SharingStarted.Eagerly, appearanceShortLabel(themes.appearance.value)
    )
    /**
     * These four flows are exposed as-is from LocalSettings; the setters below write to the same
     * settings object.
     */
    val textScale = local.textScale
    val weakNet = local.weakNetMode
    val audioRoute = local.audioRoutePref
    val eventBadgeDays = local.eventBadgeDays

    /** Общие настройки. */
    val shared = appSettings.state

    /** Бейджи разделов. */
    val badges = badge.parts

    fun setTextScaleIndex(index: Int) {
        // The UI sends a slider index, and TextSizeSteps maps it to the scale that is stored; the
        // write is cancelled if viewModelScope is cancelled first.
        viewModelScope.launch { local.setTextScale(TextSizeSteps.scaleAt(index)) }
    }

    fun setWeakNet(on: Boolean) {
        viewModelScope.launch { local.setWeakNetMode(on) }
    }

    fun setAudioRoute(pref: AudioRoutePref) {
        viewModelScope.launch { local.setAudioRoutePref(pref) }
    }

    fun setEventBadgeDays(days: Int) {
        viewModelScope.launch { local.setEventBadgeDays(days) }
    }

    /** Предпросмотр слайдера без сохранения. */
    fun previewStatusPhotoSeconds(seconds: Int) = appSettings.applyStatusPhotoSeconds(seconds)

    /** Сохранить длительность показа фото статуса. */
    fun saveStatusPhotoSeconds(seconds: Int) {
        viewModelScope.launch {
            try {
                appSettings.saveStatusPhotoSeconds(seconds)
                _messages.send("Показ фото: ${RuPlural.seconds.count(seconds)}")
            } catch (e: Exception) {
                // The error text is sent first and settings are reloaded after it, so the user is
                // told about the failure before the state changes back.
                _messages.send("Не сохранилось: ${ApiErrors.message(e)}")
                // Откат предпросмотра к серверному значению.
                appSettings.load()
            }
        }
    }

    /** Таймер исчезновения статусов. */
    fun saveStatusTtlHours(hours: Int) {
        viewModelScope.launch {
            try {
                appSettings.saveStatusTtlHours(hours)
                _messages.send("Статусы исчезают: ${RuFormats.statusTtlLabel(hours)}")
            } catch (e: Exception) {
                // Unlike the photo duration, a failure here is followed by no reload, so the state
                // stays as the repository left it.
                _messages.send("Не сохранилось: ${ApiErrors.message(e)}")
            }
        }
    }

    /** Маршрут в чат предложений; null — если такого чата нет. */
    fun suggestionsRoute(): ChatRoute? =
        chats.current.value.firstOrNull { it.systemKey == "suggestions" }?.let {
            // A chat with no title falls back to a fixed name; systemKey is set to the same
            // literal used in the lookup.
            ChatRoute(
                it.id,
                it.title ?: "Предложения",
                type = it.type,
                systemKey = "suggestions",
                avatarUrl = it.avatarUrl,
            )
        } ?: run {
            // trySend is used because this function does not suspend; it fails only when the
            // buffer is full, and the message is then dropped.
            _messages.trySend("Чат предложений пока недоступен")
            null
        }

    /** Проверка обновлений по запросу. */
    fun checkUpdate() {
        viewModelScope.launch {
            // Offered sends no message; only the other two outcomes show text to the user.
            when (updates.checkAndPrompt(false)) {
                UpdateCheckResult.Offered -> Unit
                UpdateCheckResult.UpToDate -> _messages.send("У вас последняя версия")
                UpdateCheckResult.Failed -> _messages.send("Не удалось проверить обновления")
            }
        }
    }

    /** Идёт ли выход из аккаунта. */
    private val _loggingOut = MutableStateFlow(false)
    val loggingOut = _loggingOut.asStateFlow()

    fun logout() {
        // Repeated calls are ignored while a logout is running, so auth.logout is not started
        // twice.
        if (_loggingOut.value) return
        _loggingOut.value = true
        // appScope lets logout finish even if this view model is cleared, and finally resets the
        // flag whether logout returns or throws.
        appScope.launch {
            try {
                auth.logout()
            } finally {
                _loggingOut.value = false
            }
        }
    }

    /** Сообщения для пользователя. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow gives each message to only one collector; messages sent before the UI collects
     * wait in the buffer.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    val versionShort = "1.12.0"

    /** Версия и код сборки. */
    val versionLabel = "Версия 1.12.0 (281)"
}
