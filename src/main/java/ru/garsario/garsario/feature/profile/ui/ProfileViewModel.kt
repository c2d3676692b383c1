package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope


import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.profile.data.AvatarUploader
import ru.garsario.garsario.feature.profile.data.uploadErrorReason
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.themes.data.ThemeSelector

/**
 * Двигает экран «Профиль». Источник истины для авторизованного
 * UI — [AuthRepository]; фото профиля загружается через [AvatarUploader].
 */
class ProfileViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val avatars: AvatarUploader,
    private val themeSelector: ThemeSelector,
    private val homeTabs: HomeTabs,
    themes: ThemeController,
    @ApplicationScope private val appScope: CoroutineScope,
) : ViewModel() {

    /** Профиль из текущей сессии [AuthRepository]. */
    val user: StateFlow<UserModel?> = auth.state
        .map { it.user }
        .stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.user)

    /** Тёмная ли палитра — для иконки-кнопки переключения темы. */
    val isDark: StateFlow<Boolean> = themes.palette
        .map { it.isDark }
        .stateIn(viewModelScope, SharingStarted.Eagerly, themes.palette.value.isDark)

    /** Идёт загрузка фото. */
    val avatarBusy: StateFlow<Boolean> = avatars.busy

    /**
     * The buffered channel lets send return without waiting when no one is collecting.
     * receiveAsFlow delivers each message to only one collector, once, with no replay.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private val _loggingOut = MutableStateFlow(false)
    val loggingOut: StateFlow<Boolean> = _loggingOut.asStateFlow()

    /**
     * Загрузить новое фото через [AvatarUploader].
     * Результат — user-facing сообщение в [messages].
     */
    fun uploadAvatar(uri: File) {
        // A tap during an upload is dropped silently, with no message.
        if (avatars.busy.value) return // не плодим параллельные аплоады
        viewModelScope.launch {
            // If the ViewModel is cleared while this waits, the coroutine is cancelled and no
            // message is sent.
            avatars.upload(uri).await()
                .onSuccess { _messages.send("Фото профиля обновлено") }
                .onFailure { e ->
                    _messages.send("Не удалось загрузить фото: ${uploadErrorReason(e)}")
                }
        }
    }

    /** Светлая↔тёмная тема. */
    fun toggleTheme() = themeSelector.toggleLightDark()

    /** Перейти на вкладку «Настройки». */
    fun selectSettingsTab() = homeTabs.select(HomeTab.Settings)

    /**
     * «Выйти из аккаунта»: сбросить сессию через [AuthRepository.logout].
     *
     * Прогресс показывается синхронно по тапу ([loggingOut]); сама очистка выполняется
     * через [appScope], а не в скоупе ViewModel.
     */
    fun logout() {
        // The flag is set synchronously before launch, so a second tap is ignored.
        if (_loggingOut.value) return
        _loggingOut.value = true
        // The cleanup runs in the application scope so that it still finishes if this ViewModel is
        // cleared, for example when logging out removes this screen.
        appScope.launch {
            try {
                auth.logout()
            } finally {
                // The flag is reset even if logout throws or is cancelled, so the action becomes
                // available again.
                _loggingOut.value = false
            }
        }
    }
}
