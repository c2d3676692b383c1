/*
 * Holds the fixed Russian labels for the update dialogs as compile-time constants, which are
 * inlined wherever they are used.
 */
package ru.garsario.garsario.core.update

/** Texts of the update dialogs. */
object UpdateStrings {
    const val btnUpdate = "Обновить"
    const val btnLater = "Позже"
    const val btnCancelDownload = "Отменить"
    const val downloadTitle = "Скачивание обновления"
    const val installingTitle = "Установка обновления"
    const val installingText = "HEON устанавливает новую версию и откроется заново."
}
