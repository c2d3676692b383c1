/*
 * Keeps an editable draft of the current user's profile as Compose state and saves it through the
 * users repository. The draft is seeded once from the auth repository's user. save() builds a
 * ProfileEdit through form(), checks the required names and launches the update. Success is
 * reported on saved and failures on messages. Avatar uploads go to the uploader, whose busy flag
 * blocks overlapping requests and is exposed as avatarBusy.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.profile.data.AvatarUploader
import ru.garsario.garsario.feature.profile.data.ProfileEdit
import ru.garsario.garsario.feature.profile.data.uploadErrorReason
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Состояние формы редактирования профиля, держится во ViewModel — переживает
 * смену конфигурации (поворот экрана). Черновик стартует от текущего пользователя.
 */
class EditProfileViewModel @Inject constructor(
    auth: AuthRepository,
    private val users: UsersRepository,
    private val avatars: AvatarUploader,
) : ViewModel() {

    /**
     * Read once at construction, so later auth updates don't overwrite the draft fields; only the
     * user flow follows them.
     */
    private val initial = auth.state.value.user

    var lastName by mutableStateOf(initial?.lastName ?: "")
    var firstName by mutableStateOf(initial?.firstName ?: "")
    var secondName by mutableStateOf(initial?.secondName ?: "")
    var middleName by mutableStateOf(initial?.middleName ?: "")
    var gender by mutableStateOf(ProfileEdit.normalizeGender(initial?.gender))
    var maritalStatus by mutableStateOf(ProfileEdit.normalizeMarital(initial?.maritalStatus))
    var bio by mutableStateOf(initial?.bio ?: "")
    var birth: LocalDate? by mutableStateOf(Names.parseBirthDate(initial?.birthDate))
        private set
    var birthYearOnly by mutableStateOf(initial?.birthYearOnly ?: false)
        private set
    /**
     * Set only by pickBirth and passed to ProfileEdit, which lets it tell a date picked on this
     * screen from one loaded from the profile.
     */
    private var birthPicked = false

    /** Сохранение показало ошибки валидации (подсветка полей). */
    var showErrors by mutableStateOf(false)
        private set

    /** Идёт сохранение — блокирует повторное нажатие. */
    var saving by mutableStateOf(false)
        private set

    /**
     * Started eagerly and seeded with the initial user, so value is filled before any collector
     * subscribes.
     */
    val user: StateFlow<UserModel?> = auth.state.map { it.user }
        .stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    val avatarBusy: StateFlow<Boolean> = avatars.busy

    /**
     * Buffered so that send rarely suspends; receiveAsFlow hands each message to just one
     * collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /** Сообщения об ошибках загрузки аватара и сохранения. */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Conflated, so unconsumed success events collapse into one.
     */
    private val _saved = Channel<Unit>(Channel.CONFLATED)
    /** Событие успешного сохранения. */
    val saved: Flow<Unit> = _saved.receiveAsFlow()

    /**
     * A fully picked date always clears the year-only flag.
     */
    fun pickBirth(date: LocalDate) { birth = date; birthYearOnly = false; birthPicked = true }

    fun uploadAvatar(uri: File) {
        // Drops the request while the uploader reports an upload in progress.
        if (avatars.busy.value) return
        viewModelScope.launch {
            // Only failures are reported here; a successful upload produces no message.
            avatars.upload(uri).await().onFailure { _messages.send("Ошибка загрузки: ${uploadErrorReason(it)}") }
        }
    }

    fun form(): ProfileEdit =
        ProfileEdit(lastName, firstName, secondName, middleName, gender, maritalStatus, birth, birthPicked, bio)

    /** Валидирует и сохраняет; без фамилии или имени только включает показ ошибок. */
    fun save() {
        if (saving) return
        // Set before validation, so a click with a missing last or first name still turns on field
        // highlighting.
        showErrors = true
        val f = form()
        if (f.lastNameMissing || f.firstNameMissing) return
        // Reset only on failure, so after a successful save the form stays locked.
        saving = true
        viewModelScope.launch {
            try {
                users.updateProfile(f.toBody())
                _saved.send(Unit)
            } catch (e: Exception) {
                // Unlocks the form so the user can retry after the error message.
                saving = false
                _messages.send("Ошибка: ${ApiErrors.message(e)}")
            }
        }
    }
}
