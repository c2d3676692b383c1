/*
 * Shows each string from a flow as a snackbar in the given host, collecting inside a
 * LaunchedEffect that restarts when the flow or host changes.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SectionMessagesCollector(private val host: SnackbarHostState) : FlowCollector<String> {
  public override suspend fun emit(value: String) {
    // showSnackbar suspends until the snackbar is dismissed, so the next value waits.
    host.showSnackbar(value)
  }
}

/** Показывает сообщения [messages] в [host] по одному, пока экран на месте. */
@Composable
fun SectionMessages(messages: Flow<String>, host: SnackbarHostState) {
  LaunchedEffect(messages, host) { messages.collect(SectionMessagesCollector(host)) }
}
