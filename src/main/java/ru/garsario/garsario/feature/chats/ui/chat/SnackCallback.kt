/*
 * Builds a string callback that shows each message as a snackbar through showSnack in the given
 * scope.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal fun snackCallback(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
): (String) -> Unit = { m:String ->
    showSnack(scope, snackbar, m)
}
