@file:JvmName("DesktopNotificationsKt")

package ru.garsario.garsario.core.push

import ru.garsario.garsario.core.model.SystemAccount

/**
 * Заголовок и текст уведомления о сообщении.
 *
 * Заголовок — «Система» для системного отправителя, иначе локальное имя,
 * затем зарегистрированное, иначе «Сообщение». Название группы идёт префиксом
 * в текст («Группа: …»).
 */
fun messageNoticeText(
    senderId: String?,
    localName: String?,
    registeredName: String?,
    groupTitle: String?,
    preview: String,
): Pair<String, String> {
    // The system sender overrides any name. Names that are blank after trimming fall through to
    // the next choice.
    val incoming = if (SystemAccount.isSystem(senderId)) "Система"
        else localName?.trim()?.takeIf { it.isNotEmpty() }
            ?: registeredName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Сообщение"
    val group = groupTitle?.trim()?.takeIf { it.isNotEmpty() }
    // For example, group "Family" with preview "hi" gives the text "Family: hi".
    val text = if (group != null) "$group: $preview" else preview
    return incoming to text
}
