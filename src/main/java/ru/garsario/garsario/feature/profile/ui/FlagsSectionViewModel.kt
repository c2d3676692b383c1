package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Общая логика "раздела настроек = карта переключателей, которая сохраняется
 * прямо в settings профиля".
 *
 * Уведомления и приватность устроены одинаково: набор фиксированных
 * переключателей из [section] в общем бэкенд-объекте settings, каждый
 * переключатель — немедленное сохранение при сдвиге.
 */
abstract class FlagsSectionViewModel(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val section: String,
    private val keys: Collection<String>,
    private val default: Boolean,
) : ViewModel() {

    /**
     * Read once at construction; later changes to the profile are not picked up until a failed
     * save re-reads them.
     */
    private val _flags = MutableStateFlow(readFromProfile())
    val flags: StateFlow<Map<String, Boolean>> = _flags.asStateFlow()

    /**
     * Buffered, so a failure message waits here when nothing collects it; receiveAsFlow hands each
     * message to only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Последовательность записей: сохранения идут по одному, чтобы быстрые
     * переключения на экране не перемешались на сервере.
     */
    private val saving = Mutex()

    fun set(key: String, value: Boolean) {
        // The toggle changes locally at once, before the save starts, so the screen does not wait
        // for the network.
        _flags.update { it + (key to value) }
        viewModelScope.launch {
            saving.withLock {
                // Built inside the lock from the current map, so every save sends all flags, and a
                // queued save includes any later toggles.
                val settings = ProfileSettings.withFlags(
                    auth.state.value.user?.settingsObject,
                    section,
                    _flags.value,
                )
                try {
                    users.updateSettings(settings)
                } catch (e: Exception) {
                    // Сохранение не дошло до сервера — возвращаем состояние из профиля.
                    _flags.value = readFromProfile()
                    _messages.send("Не сохранилось: ${ApiErrors.message(e)}")
                }
            }
        }
    }

    private fun readFromProfile(): Map<String, Boolean> =
        ProfileSettings.readFlags(
            settings = auth.state.value.user?.settingsObject,
            section = section,
            keys = keys,
            default = default,
        )
}
