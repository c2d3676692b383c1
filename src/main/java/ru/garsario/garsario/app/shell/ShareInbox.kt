package ru.garsario.garsario.app.shell

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Очередь пришедших файлов для шаринга в чат.
 *
 * - [offer] добавляет пришедшие файлы в [incoming].
 * - [assign] → [takeFor] — адресная доставка: файлы из [incoming] отдаются
 *   только чату, которому их адресовали.
 * - [cancel] — отбросить неадресованное.
 */
object ShareInbox {

    /**
     * Пришедшие прямо сейчас файлы — ещё не адресованы. [offer] добавляет,
     * чистится через [assign]/[cancel].
     */
    private val _incoming = MutableStateFlow<List<File>>(emptyList())
    val incoming: StateFlow<List<File>> = _incoming.asStateFlow()

    /** Адресованное: chatId → файлы, ждущие, пока откроют именно этот чат. */
    private val forChat = HashMap<String, List<File>>()

    /** Файлы из аргументов запуска — всё после `--send`. */
    fun fromArgs(args: Array<String>): List<File> {
        val idx = args.indexOf("--send")
        if (idx < 0) return emptyList()
        // Every argument after "--send" is a path; missing paths and directories are dropped, and
        // a trailing "--send" gives an empty list.
        return args.drop(idx + 1).map { File(it) }.filter { it.isFile }
    }

    /** Положить пришедшие файлы — сами по себе ещё не адресованные. */
    fun offer(files: List<File>) {
        val real = files.filter { it.isFile }
        // Merges with files still waiting and drops duplicates; an offer with no real files leaves
        // the flow untouched and emits nothing.
        if (real.isNotEmpty()) _incoming.update { (it + real).distinct() }
    }

    /** Отменить текущее пришедшее. */
    fun cancel() {
        _incoming.value = emptyList()
    }

    /** Адресовать свежепришедшее (ещё лежащее в [incoming]) чату [chatId]. */
    fun assign(chatId: String) {
        val files = _incoming.value
        // Incoming is cleared even when empty, so assigning always ends the pending share.
        _incoming.value = emptyList()
        // Replaces, not appends to, files an earlier assign left for the same chat.
        if (files.isNotEmpty()) synchronized(forChat) { forChat[chatId] = files }
    }

    /** То, что адресовано именно этому чату, или пусто. Разовое: забрали — нет. */
    fun takeFor(chatId: String): List<File> = synchronized(forChat) {
        // Removing makes delivery one-shot; a second call returns empty.
        forChat.remove(chatId).orEmpty()
    }
}
