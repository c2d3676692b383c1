package ru.garsario.garsario.feature.events.common

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SectionMessagesCollector(private val host: SnackbarHostState) : FlowCollector<String> {
  public override suspend fun emit(value: String) {
    // Suspends until dismissed, so messages show one at a time, in order.
    host.showSnackbar(value)
  }
}
