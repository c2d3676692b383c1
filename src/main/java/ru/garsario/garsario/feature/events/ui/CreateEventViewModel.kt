/*
 * Holds the editable state of a new-event form and submits it through the events repository.
 * Setters replace fields of one Form flow, and state pairs that flow with the user's approved
 * families. submit checks the title and marks the form as saving. On success it either finishes
 * the form or shows a moderation notice, which acknowledgeModeration turns into completion.
 * Failures reset saving and send one message through a buffered channel.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Family

/**
 * Общий VM создания события.
 */
class CreateEventViewModel @Inject constructor(
    private val repo: EventsRepository,
    private val families: FamiliesRepository,
    activeFamily: ActiveFamily,
) : ViewModel() {

    /**
     * saving blocks repeated submits, and sentForModeration and done tell the screen which outcome
     * to show.
     */
    data class Form(
        val title: String = "",
        val titleError: String? = null,
        val location: String = "",
        val description: String = "",
        /** Локальная дата+время начала. */
        val start: LocalDateTime = defaultStart(),
        val familyId: String? = null,
        val saving: Boolean = false,
        /** Создано, но ожидает одобрения (pendingApproval). */
        val sentForModeration: Boolean = false,
        val done: Boolean = false,
    )

    data class UiState(val form: Form, val families: List<Family>)

    /**
     * The active family's id is read once, here, as the preselected family, so later changes to it
     * do not reach the form.
     */
    private val form = MutableStateFlow(Form(familyId = activeFamily.id.value))

    /** Форма + семьи, членство в которых одобрено. */
    val state: StateFlow<UiState> = combine(form, families.mine) { f, mine ->
        val approved = mine.orEmpty().filter { it.isApproved }
        /**
         * Eagerly sharing starts at once, so until the first list arrives the state holds the
         * current form and no families. A null list counts as empty.
         */
        UiState(form = f, families = approved.map { it.family })
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState(form.value, emptyList()))

    /**
     * Each message is kept until it is collected once, rather than replayed the way state is.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        viewModelScope.launch { families.refreshMine() }
    }

    private var started = false

    /** Однократная настройка из args; повторные вызовы игнорируются. */
    fun start(initialTitle: String?) {
        // The flag stays set for the life of the view model, so a second call cannot overwrite a
        // title the user has already edited.
        if (started) return
        started = true
        if (initialTitle != null) form.update { it.copy(title = initialTitle) }
    }

    fun setTitle(v: String) = form.update { it.copy(title = v, titleError = null) }
    fun setLocation(v: String) = form.update { it.copy(location = v) }
    fun setDescription(v: String) = form.update { it.copy(description = v) }
    fun setStart(v: LocalDateTime) = form.update { it.copy(start = v) }
    fun setFamily(id: String?) = form.update { it.copy(familyId = id) }

    fun submit() {
        // The form is read once here, so edits made while saving do not change what is sent.
        val f = form.value
        if (f.saving) return
        // A title of only whitespace counts as empty: it sets the error and never reaches the
        // repository.
        if (f.title.trim().isEmpty()) {
            form.update { it.copy(titleError = "Укажите название") }
            return
        }
        form.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // The local start is placed in the device's time zone, so 10:00 in a zone three
                // hours ahead of UTC becomes 07:00Z.
                val created = repo.create(
                    title = f.title.trim(),
                    description = f.description.trim(),
                    location = f.location.trim(),
                    startsAt = f.start.atZone(ZoneId.systemDefault()).toInstant(),
                    familyId = f.familyId,
                )
                // pendingApproval — событие ушло на модерацию.
                form.update {
                    // After a direct success, saving stays true, so later submit calls return
                    // early.
                    if (created.pendingApproval) it.copy(saving = false, sentForModeration = true)
                    else it.copy(done = true)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a cleared view model neither resets the form nor
                // shows an error.
                throw e
            } catch (e: Exception) {
                form.update { it.copy(saving = false) }
                _messages.send(humanError(e))
            }
        }
    }

    /**
     * Снятие экрана подтверждения модерации: форма считается завершённой.
     */
    fun acknowledgeModeration() {
        form.update { it.copy(sentForModeration = false, done = true) }
    }

    /**
     * defaultStart at 14:35:42.5 gives 14:35:00 on the next day. The pick dates run from today to
     * 3650 days later.
     */
    companion object {
        /** Дефолт нового события: завтра в то же время, с точностью до минуты. */
        fun defaultStart(now: LocalDateTime = LocalDateTime.now()): LocalDateTime =
            now.plusDays(1).truncatedTo(ChronoUnit.MINUTES)

        /** Первая доступная дата выбора: сегодня. */
        fun firstPickDate(today: LocalDate = LocalDate.now()): LocalDate = today

        /** Верхняя граница выбора даты: сегодня + 3650 дней. */
        fun lastPickDate(today: LocalDate = LocalDate.now()): LocalDate = today.plusDays(3650)

        /** Время для пикера: минутный шаг, секунды/наносекунды отрезаются. */
        fun pickTime(start: LocalDateTime): LocalTime = start.toLocalTime().truncatedTo(ChronoUnit.MINUTES)
    }
}
