/*
 * Holds the state of a form for creating a family poll and sends the finished poll to
 * PollsRepository. Each setter replaces the immutable Form in a StateFlow, and one-off texts go to
 * the screen through a channel. The screen should call start once, then the setters, then submit.
 * When the poll needs approval, acknowledgeModeration is also needed before done becomes true.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.voting.data.PollsRepository

/** Форма «своё голосование»: вопрос + минимум 2 варианта + настройки прозрачности. */
class CreatePollViewModel @Inject constructor(
    private val repo: PollsRepository,
    activeFamily: ActiveFamily,
) : ViewModel() {

    /**
     * The family id is read once, when the view model is built, and this possibly null value is
     * passed to every create call.
     */
    private val familyId: String? = activeFamily.id.value

    /** Варианты хранят стабильный [key], чтобы список не «прыгал» при правках/удалении. */
    data class OptionField(val key: Int, val text: String = "")

    data class Form(
        val question: String = "",
        val options: List<OptionField> = listOf(OptionField(0), OptionField(1)),
        val votesPublic: Boolean = false,
        val allowCustom: Boolean = false,
        val closesAt: LocalDateTime? = null,
        val saving: Boolean = false,
        /** Отправлено на модерацию (не опубликовалось сразу) → показать сообщение и закрыть экран. */
        val sentForModeration: Boolean = false,
        val done: Boolean = false,
    ) {
        /**
         * This keeps at least two option fields: with three fields one can be removed, and at two
         * every removeOption call returns the form unchanged.
         */
        val canRemoveOption: Boolean get() = options.size > 2
    }

    /**
     * Starts at 2 because the default form already uses keys 0 and 1. It only grows, so a key
     * freed by removeOption is never given to a new field.
     */
    private var nextKey = 2
    /**
     * Unlike the form, this flag has no effect on the screen; it only makes start run its body
     * once per view model.
     */
    private var started = false

    private val _form = MutableStateFlow(Form())
    val form: StateFlow<Form> = _form.asStateFlow()

    /**
     * A buffered channel keeps messages until the screen collects them, and receiveAsFlow hands
     * each message to one collector only once, so it is not replayed the way the StateFlow is.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Подставляем предложенный [initialQuestion] один раз, не затирая правки на повороте. */
    fun start(initialQuestion: String?) {
        if (started) return
        started = true
        if (initialQuestion != null) _form.update { it.copy(question = initialQuestion) }
    }

    fun setQuestion(v: String) = _form.update { it.copy(question = v) }

    fun setOption(key: Int, v: String) = _form.update { f ->
        f.copy(options = f.options.map { if (it.key == key) it.copy(text = v) else it })
    }

    fun addOption() = _form.update { it.copy(options = it.options + OptionField(nextKey++)) }

    fun removeOption(key: Int) = _form.update { f ->
        if (f.canRemoveOption) f.copy(options = f.options.filterNot { it.key == key }) else f
    }

    fun setVotesPublic(v: Boolean) = _form.update { it.copy(votesPublic = v) }

    fun setAllowCustom(v: Boolean) = _form.update { it.copy(allowCustom = v) }

    // Дедлайн — обязательно в будущем, иначе только сообщение без изменения формы.
    fun setDeadline(v: LocalDateTime, now: LocalDateTime = LocalDateTime.now()) {
        // A deadline equal to now also counts as past. In that case closesAt keeps its previous
        // value.
        if (!v.isAfter(now)) {
            viewModelScope.launch { _messages.send(PAST_DEADLINE) }
            return
        }
        _form.update { it.copy(closesAt = v) }
    }

    fun clearDeadline() = _form.update { it.copy(closesAt = null) }

    fun submit() {
        val f = _form.value
        // While a request is running, further taps are ignored, so the poll is not created twice.
        if (f.saving) return
        val question = f.question.trim()
        // Blank fields are dropped here. So three fields holding " a ", "" and "b" give ["a",
        // "b"], which passes, but two fields with one of them blank fail the check below.
        val options = cleanOptions(f.options)
        if (question.isEmpty() || options.size < 2) {
            viewModelScope.launch { _messages.send(NEED_QUESTION_AND_OPTIONS) }
            return
        }
        // saving is set before the coroutine starts, so a second submit sees it at once.
        _form.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // The flags come from the snapshot f taken at the start, so changes made while
                // saving are not sent.
                val created = repo.create(
                    question,
                    options,
                    votesPublic = f.votesPublic,
                    allowCustom = f.allowCustom,
                    closesAt = f.closesAt,
                    familyId = familyId,
                )
                // Ушло на модерацию — сначала показываем сообщение; опубликовано сразу — закрываем форму.
                _form.update {
                    // On direct publication saving stays true, so no resubmit is possible before
                    // the screen closes.
                    if (created.pendingApproval) it.copy(saving = false, sentForModeration = true)
                    else it.copy(done = true)
                }
            } catch (e: CancellationException) {
                // Cancellation of viewModelScope is passed on and not shown to the user as an
                // error.
                throw e
            } catch (e: Exception) {
                // Clearing saving lets the user edit the form and submit again after the error
                // text.
                _form.update { it.copy(saving = false) }
                _messages.send(e.humanError())
            }
        }
    }

    /** Потребитель (экран) показал сообщение «на модерации» → закрываем форму. */
    fun acknowledgeModeration() = _form.update { it.copy(sentForModeration = false, done = true) }

    /**
     * cleanOptions keeps the field order. The date helpers default today to the system clock: with
     * no deadline, the picker opens three days after today at 20:00, and it allows dates up to 365
     * days ahead.
     */
    companion object {
        /**
         * This is sent when the trimmed question is empty or fewer than two options are non-blank.
         */
        const val NEED_QUESTION_AND_OPTIONS = "Нужен вопрос и минимум 2 варианта"
        /**
         * This is sent by setDeadline when the chosen time is not strictly after now.
         */
        const val PAST_DEADLINE = "Этот срок уже прошёл — выберите время позже"

        /** Непустые варианты (обрезка пробелов); чистые поля отбрасываются. Порядок сохранён. */
        fun cleanOptions(fields: List<OptionField>): List<String> =
            fields.map { it.text.trim() }.filter { it.isNotEmpty() }

        /**
         * Начальная дата пикера дедлайна: когда дедлайн уже выбран — его дата, иначе сегодня + 3 дня.
         */
        fun pickInitialDate(closesAt: LocalDateTime?, today: LocalDate = LocalDate.now()): LocalDate =
            closesAt?.toLocalDate() ?: today.plusDays(3)

        /** Крайняя дата пикера дедлайна: сегодня + 365. */
        fun lastPickDate(today: LocalDate = LocalDate.now()): LocalDate = today.plusDays(365)

        /** Начальное время пикера дедлайна: выбранное, иначе 20:00. */
        fun pickTime(closesAt: LocalDateTime?): LocalTime = closesAt?.toLocalTime() ?: LocalTime.of(20, 0)
    }
}
