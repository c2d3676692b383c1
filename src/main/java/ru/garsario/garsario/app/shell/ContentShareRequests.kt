package ru.garsario.garsario.app.shell

import kotlinx.coroutines.flow.MutableStateFlow
import ru.garsario.garsario.feature.chats.data.ChatMessage
import java.io.File

/**
 * Мост «открыть модалку пересылки содержимого» из произвольного композабла
 * в оболочку окна, которая эту модалку показывает.
 *
 * [open] берёт готовый текст; [openMessages] — сообщения из чата;
 * [openFiles] — файлы. Пустой список сообщений или файлов запрос не ставит.
 */
object ContentShareRequests {
    /** Текущий запрос пересылки; `null` — запроса нет. */
    val request = MutableStateFlow<ShareContent?>(null)

    /** Запросить модалку пересылки текста [value]. */
    fun open(value: String) {
        // Unlike the list variants, text is not checked: an empty string still sets a request. Any
        // new request replaces the one still pending.
        request.value = ShareContent(text = value)
    }

    /** Запросить модалку пересылки файлов [value]. Пустой список — без запроса. */
    fun openFiles(value: List<File>) {
        // The copy keeps later changes to the caller's list out of the request, as in
        // openMessages.
        if (value.isNotEmpty()) request.value = ShareContent(files = value.toList())
    }

    /** Запросить модалку пересылки сообщений [value]. Пустой список — без запроса. */
    fun openMessages(value: List<ChatMessage>) {
        // копия списка: дальнейшие изменения исходного списка запрос не затрагивают
        if (value.isNotEmpty()) request.value = ShareContent(messages = value.toList())
    }
}
