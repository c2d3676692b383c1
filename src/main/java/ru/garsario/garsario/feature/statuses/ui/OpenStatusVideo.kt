package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.MutableState
import java.io.File
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.ui.platform.DesktopActions

/**
 * Fetches the cached file for [url] from the player cache and hands it to the
 * desktop's default application. A failed lookup is ignored; [opening] is
 * cleared either way.
 */
private suspend fun openStatusVideo(
  media: ChatMediaEntryPoint,
  url: String,
  opening: MutableState<Boolean>,
) {
  val file: File? = runCatching { media.playerCache().file(url) }.getOrNull()
  // Cleared before opening, so a failed or empty lookup also resets it. A null file opens nothing.
  opening.value = false
  file?.let { DesktopActions.openFile(it) }
}
