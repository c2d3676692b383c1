package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors

/**
 * Текст ошибки команды над строкой чата; 404 означает, что сервер команду
 * ещё не поддерживает.
 */
fun commandErrorText(e: Throwable): String =
    if (ApiErrors.status(e) == 404) "Сервер пока этого не умеет — скоро обновим" else ApiErrors.message(e)
