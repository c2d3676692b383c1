package ru.garsario.garsario.feature.announcements.ui

import ru.garsario.garsario.core.api.ApiErrors

/**
 * A null throwable yields the network-error text; messages already starting with "Ошибка" are not
 * prefixed again.
 */
fun announcementsErrorText(t: Throwable?): String {
    val message = if (t != null) ApiErrors.message(t) else "Ошибка сети. Проверьте подключение."
    return if (message.startsWith("Ошибка")) message else "Ошибка: $message"
}
