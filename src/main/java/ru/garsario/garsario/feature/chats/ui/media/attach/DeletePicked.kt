/*
 * Deletes the picked file and returns what File.delete reports.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

internal suspend fun deletePicked(file: File): Boolean =
    file.delete()
