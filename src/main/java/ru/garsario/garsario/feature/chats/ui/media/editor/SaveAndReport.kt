/*
 * Waits for saveToDisk, always clears the saving flag, and shows a result toast only when the save
 * returns non-null.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.MutableState

internal suspend fun saveAndReport(
    photo: EditorPhoto,
    saving: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    val ok = saveToDisk(photo)
    saving.value = false
    if (ok != null) {
        toast.value = if (ok) "Фото сохранено" else "Не удалось сохранить фото"
    }
}
