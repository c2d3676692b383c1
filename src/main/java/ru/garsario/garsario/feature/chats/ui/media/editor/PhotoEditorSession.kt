package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.Image

/**
 * Редактор нескольких фото перед отправкой: у каждого фото свои правки и подпись,
 * всё состояние хранится здесь.
 */
@Stable
class PhotoEditorSession {

    val photos = mutableStateListOf<EditorPhoto>()

    /** Фото, которое сейчас на экране. */
    var currentId: Long? by mutableStateOf<Long?>(null)
        private set

    /** HD-режим — один на весь набор фото. */
    var hd by mutableStateOf(false)

    /**
     * Кадры предпросмотра. Хранится только кадр текущего фото:
     * при выборе другого фото остальные удаляются.
     */
    internal val previews = mutableStateMapOf<Long, Image>()

    /** Маленькие кадры для ленты уменьшенных. */
    internal val thumbs = mutableStateMapOf<Long, Image>()

    /**
     * Falls back to the first photo when currentId is null or no longer in the list.
     */
    val current: EditorPhoto?
        get() = photos.find { it.id == currentId } ?: photos.firstOrNull()

    /** Есть хоть одна правка или непустая подпись. */
    val hasChanges: Boolean
        get() = photos.any { !it.edits.isEmpty || it.caption.isNotBlank() }

    fun add(list: List<EditorPhoto>) {
        if (list.isEmpty()) return
        photos += list
        select(list.first().id)
    }

    fun select(id: Long) {
        currentId = id
        // Only the selected photo keeps its preview. Thumbs are left as they are.
        previews.keys.filter { it != id }.forEach(previews::remove)
    }

    fun remove(id: Long): EditorPhoto? {
        val index = photos.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return null
        val removed = photos.removeAt(index)
        previews.remove(id)
        thumbs.remove(id)
        if (currentId == id) {
            // After removeAt, the same index holds the next photo. Coercing to lastIndex picks the
            // previous one when the last photo was removed. If the list is now empty, currentId
            // keeps the removed id and current yields null.
            photos.getOrNull(index.coerceAtMost(photos.lastIndex))?.let { select(it.id) }
        }
        return removed
    }

    fun update(id: Long, f: (EditorPhoto) -> EditorPhoto) {
        val index = photos.indexOfFirst { it.id == id }
        if (index >= 0) photos[index] = f(photos[index])
    }

    fun edit(id: Long, f: (PhotoEdits) -> PhotoEdits) =
        update(id) { it.copy(edits = f(it.edits)) }
}
