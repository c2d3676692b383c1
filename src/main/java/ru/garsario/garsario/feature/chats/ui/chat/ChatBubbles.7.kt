package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

// Loading indicator shown while older messages are fetched.
@Composable
fun OlderLoader() {
    // clearAndSetSemantics drops the spinner's own semantics, so accessibility services see a
    // single node carrying the loading text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp)
            .clearAndSetSemantics { olderLoaderSemantics() },
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

private fun SemanticsPropertyReceiver.olderLoaderSemantics() {
    text = AnnotatedString(Strings.loadingContent)
    // Matches the spinner, which is given no progress value and so spins without a fraction.
    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
}

/**
 * When the row leaves composition, cancels any media download started for this message, keyed by
 * its server id.
 */
private fun DisposableEffectScope.MessageRowItemOnDispose(
    actions: BubbleActions,
    row: ChatRow.Message,
): DisposableEffectResult = onDispose { actions.cancelMediaDownload(row.message.server_id) }
