/*
 * Holds the fixed Russian strings for the calls log screen: title, error, loading and empty
 * states, dialog buttons, a permission notice, and fallback labels for a chat and a call.
 */
package ru.garsario.garsario.feature.calls.log

object CallsLogTexts {
    const val TITLE = "Звонки"

    const val ERROR_TITLE = "Журнал не открылся"
    /**
     * The embedded newline splits the error message into two lines.
     */
    const val ERROR_TEXT = "Не удалось загрузить журнал звонков.\nПроверьте подключение к интернету."
    const val RETRY = "Повторить"

    const val LOADING_TITLE = "Загружаем…"
    const val LOADING_TEXT = "Это займёт пару секунд"

    const val EMPTY_TITLE = "Звонков пока не было"
    const val EMPTY_TEXT = "Здесь появятся вызовы — кому звонили вы и кто звонил вам."

    const val CANCEL = "Отмена"
    const val CALL = "Позвонить"

    const val NEED_PERMISSION = "Нужен доступ к микрофону/камере"

    const val CHAT_FALLBACK = "Чат"
    const val CALL_FALLBACK = "Звонок"

    /**
     * Builds the caller line by putting the given name after a fixed prefix.
     */
    fun caller(name: String): String = "Звонил: $name"
}
