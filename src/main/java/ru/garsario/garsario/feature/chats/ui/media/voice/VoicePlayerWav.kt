/*
 * Converts src to WAV with MediaTool unless out already holds a non-empty file.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import java.io.File
import ru.garsario.garsario.core.platform.MediaTool

internal suspend fun ensureWav(src: File, out: File) {
    if (out.exists() && out.length() != 0L) return
    MediaTool.wav(src, out)
}
