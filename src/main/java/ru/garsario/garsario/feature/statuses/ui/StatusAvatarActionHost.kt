/*
 * Runs the menu that opens when a status author's avatar is tapped. While it is shown, the view
 * model's presentation is interrupted, and the returned resume action runs on dispose. A single
 * effect loads the author's status group, and statusAvatarDestination decides whether to report no
 * status, open the viewer at once or leave a choice dialog showing. A failed load switches the
 * dialog to a retry state, and any change of signed-in user dismisses it.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import ru.garsario.garsario.app.di.shellViewModel
import ru.garsario.garsario.ui.motion.TextButton

@Composable
internal fun StatusAvatarActionHost(
  authorId: String,
  onDismiss: () -> Unit,
  onOpenViewer: () -> Unit,
  onProfilePhoto: () -> Unit,
  onNoStatus: () -> Unit,
) {
  val vm = shellViewModel<StatusesViewModel>()
  DisposableEffect(vm) {
    val resume = vm.interruptPresentation()
    onDispose(resume)
  }
  val auth by vm.currentUser.collectAsStateWithLifecycle()
  // Captured once per author, so a later sign-out or account switch no longer matches and both the
  // effect and the check below dismiss.
  val originalOwner = remember(authorId) { auth.user?.id }
  val latestOnDismiss by rememberUpdatedState(onDismiss)
  val latestOnOpenViewer by rememberUpdatedState(onOpenViewer)
  val latestOnNoStatus by rememberUpdatedState(onNoStatus)
  var group by remember(authorId) { mutableStateOf<StatusAuthorGroup?>(null) }
  var loading by remember(authorId) { mutableStateOf(true) }
  var failed by remember(authorId) { mutableStateOf(false) }
  var retry by remember(authorId) { mutableStateOf(0) }

  // Restarts when the author, the signed-in user id or the retry counter changes.
  LaunchedEffect(authorId, auth.user?.id, retry) {
    if (originalOwner == null || auth.user?.id != originalOwner) {
      latestOnDismiss()
      return@LaunchedEffect
    }
    loading = true
    failed = false
    try {
      val resolved = vm.avatarAuthor(authorId)
      group = resolved
      when (statusAvatarDestination(resolved, vm.seen())) {
        StatusAvatarDestination.Default -> {
          latestOnNoStatus()
          latestOnDismiss()
        }
        StatusAvatarDestination.Status -> {
          // If the group is null here, the thrown IllegalArgumentException lands in the generic
          // catch below and shows the retry state.
          requireNotNull(resolved)
          vm.openAuthor(resolved, refresh = false)
          latestOnOpenViewer()
          latestOnDismiss()
        }
        StatusAvatarDestination.Choice -> Unit
      }
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      failed = true
    } finally {
      loading = false
    }
  }

  if (auth.user?.id != originalOwner) return

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      if (failed) {
        // Bumping the counter changes a key of the effect above, which reloads.
        TextButton(onClick = { retry += 1 }) { Text("Повторить") }
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text("Закрыть") }
    },
    title = { Text(if (failed) "Не удалось загрузить статусы" else "Открыть") },
    text = {
      when {
        loading -> CircularProgressIndicator()
        failed -> Text("Проверьте соединение и повторите попытку.")
        else -> Column {
          TextButton({ onProfilePhoto(); onDismiss() }) { Text("Открыть фото профиля") }
          // Does nothing while no group has loaded.
          TextButton({ group?.let { vm.openAuthor(it, refresh = false); latestOnOpenViewer(); latestOnDismiss() } }) {
            Text("Смотреть статус")
          }
        }
      }
    },
  )
}
