package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository

class StatusesViewModel : ViewModel() {
    private val repo = StatusesRepository()
    private val chatList = ChatListRepository()
    private val outbox = ChatOutbox()

    private val _ui = MutableStateFlow(StatusesUiState())
    private val _commentEvents = Channel<CommentsEvent>(Channel.BUFFERED)

    fun requestShare(item: StatusItem) {
        // Защищённую (protectedMedia) историю в чат не пересылаем.
        if (item.protectedMedia) {
            toast("Эту историю нельзя скопировать в чат: доступ защищён")
            return
        }
        viewModelScope.launch {
            var chats = chatList.current.value.filter { !it.isSystem }
            if (chats.isEmpty()) {
                // If the current snapshot has no usable chats, refresh and wait for the first
                // emitted list. System chats are always excluded.
                chatList.refresh()
                chats = chatList.chats.first().filter { !it.isSystem }
            }
            if (chats.isEmpty()) {
                toast("Нет чатов для отправки")
                return@launch
            }
            _ui.update { it.copy(shareRequest = ShareRequest(item, chats)) }
        }
    }

    fun dismissShare() {
        _ui.update { it.copy(shareRequest = null) }
    }

    /**
     * Переслать историю в чат: одно вложение (картинка/видео) + подпись,
     * через outbox. Закрываем диалог сразу (оптимистично).
     */
    fun share(item: StatusItem, chat: ChatSummary) {
        // Защита от прямого вызова мимо requestShare: защищённую историю в чат не шлём.
        if (item.protectedMedia) {
            toast("Копирование защищённой истории недоступно")
            return
        }
        // The dialog closes before sending finishes. The result arrives later as a toast.
        _ui.update { it.copy(shareRequest = null) }
        viewModelScope.launch {
            try {
                val attachment = Attachment(
                    type = if (item.isPhoto) "image" else "video",
                    url = item.videoUrl,
                    // У фото длительности нет.
                    durationMs = if (item.isPhoto) null else item.durationMs
                )
                outbox.enqueueAttachments(chat.id, listOf(attachment), item.cleanCaption)
                toast("Отправлено: ${chat.title ?: "чат"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось отправить: " + e.failText())
            }
        }
    }

    fun openComments(item: StatusItem) {
        // Сбрасываем события, оставшиеся от прошлого открытия.
        while (_commentEvents.tryReceive().isSuccess) { /* drain */ }
        _ui.update { it.copy(comments = CommentsState(item = item)) }
        viewModelScope.launch {
            // Кэш — сразу, и только если список ещё пуст.
            var shownSaved = false
            // A failed cache read counts as no cache; the network load still runs.
            val saved = runCatching { repo.savedComments(item.id) }.getOrNull()
            if (!saved.isNullOrEmpty()) {
                shownSaved = true
                updateComments(item.id) {
                    // The cache fills the list only while it is empty, so it never replaces items
                    // already shown.
                    if (it.items.isEmpty()) {
                        it.copy(loading = false, items = saved)
                    } else {
                        it
                    }
                }
            }
            // Сеть — свежий список. Если кэш уже показали, ошибку не шлём,
            // только гасим спиннер. Без кэша — сообщение об ошибке.
            try {
                val list = repo.comments(item.id)
                updateComments(item.id) { it.copy(loading = false, items = list) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                updateComments(item.id) { it.copy(loading = false) }
                // An error message is sent only when no cached comments were shown; otherwise the
                // cached list stays and only the spinner stops.
                if (!shownSaved) {
                    // trySend does not suspend; if the buffer is full, the message is dropped.
                    _commentEvents.trySend(CommentsEvent.Message(
                        e.commentError("Не получилось загрузить комментарии")
                    ))
                }
            }
        }
    }

    fun closeComments() {
        _ui.update { it.copy(comments = null) }
    }
}
