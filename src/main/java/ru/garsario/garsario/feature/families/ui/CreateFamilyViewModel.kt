/*
 * Backs the create-family screen. create trims both inputs, calls the repository at most once at a
 * time, and reports the result as a one-shot Outcome on a channel, while saving exposes progress.
 * On success it calls refreshMine before sending the Created notice. On failure it maps the HTTP
 * status and server message to user-facing text through createError.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Family

class CreateFamilyViewModel @Inject constructor(
    private val repo: FamiliesRepository,
    auth: AuthRepository,
) : ViewModel() {

    /**
     * Doubles as a re-entry guard: create ignores calls while this is true. Because it is only
     * reset on failure, any create call after a success does nothing.
     */
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    sealed interface Outcome {
        data class Created(val notice: String) : Outcome
        data class Failed(val message: String) : Outcome
    }

    /**
     * Buffered, so an outcome sent while no collector is active waits instead of being lost.
     * receiveAsFlow hands each outcome to a single collector.
     */
    private val _outcomes = Channel<Outcome>(Channel.BUFFERED)
    val outcomes: Flow<Outcome> = _outcomes.receiveAsFlow()

    /** Фамилия текущего пользователя или пустая строка. */
    val userLastName: String = auth.state.value.user?.lastName.orEmpty()

    fun create(name: String, description: String) {
        // Returns early while a previous request is in flight, so a double tap starts no second
        // request.
        if (_saving.value) return
        viewModelScope.launch {
            _saving.value = true
            val result = try {
                Result.success(repo.create(DartCompat.trim(name), DartCompat.trim(description)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            val family = result.getOrNull()
            if (family != null) {
                // Completes before the Created outcome is sent.
                repo.refreshMine()
                _outcomes.send(Outcome.Created(createdNotice(family)))
            } else {
                // При успехе `_saving` не сбрасывается; при ошибке снимается
                // до отправки события об ошибке.
                val e = result.exceptionOrNull() ?: return@launch
                _saving.value = false
                // For example, status 403, or a message containing "совпад" in any letter case,
                // gives the own-surname text. Status 500 with any other message gives the generic
                // text.
                _outcomes.send(
                    Outcome.Failed(
                        createError(
                            httpStatus = ApiErrors.status(e),
                            serverMessage = ApiErrors.message(e, ""),
                        ),
                    ),
                )
            }
        }
    }

    /**
     * create never calls validateName, so callers must check the name before calling create.
     */
    companion object {
        /**
         * Проверка названия на клиенте: после `DartCompat.trim` нужно не меньше 2 символов.
         */
        fun validateName(name: String): String? =
            if (DartCompat.trim(name).length < 2) "Введите фамилию" else null

        /**
         * Текст после создания; для семьи, ждущей одобрения, добавляется пояснение.
         */
        fun createdNotice(family: Family): String =
            if (family.isAwaitingApproval) "Фамилия создана, вы её модератор. " +
                "Другие найдут её после одобрения администратором"
            else "Фамилия создана, вы её модератор"

        /**
         * 403 или сообщение сервера о совпадении → текст про свою фамилию,
         * иначе общий текст ошибки.
         */
        fun createError(httpStatus: Int?, serverMessage: String): String =
            if (httpStatus == 403 || "совпад" in serverMessage.lowercase()) {
                "Создать можно только свою фамилию (совпадающую с вашей)"
            } else {
                "Не удалось создать фамилию"
            }
    }
}
