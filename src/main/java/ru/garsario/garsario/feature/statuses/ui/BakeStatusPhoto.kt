package ru.garsario.garsario.feature.statuses.ui

import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoBaker
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality

/**
 * Запекает правки [photo] в JPEG-файл [out] с качеством по HD-настройке [session].
 * Возвращает `true` при успехе.
 */
internal fun bakeStatusPhoto(
    photo: EditorPhoto,
    out: File,
    session: PhotoEditorSession,
): Boolean = PhotoBaker.bake(photo.source, photo.edits, out, PhotoQuality.of(session.hd), EncodedImageFormat.JPEG)
