/*
 * Keeps composable lambdas as shared singletons: one draws nothing, and two render
 * IncomingCallScreen with fixed sample callers, no avatar and no-op accept and decline handlers.
 */
package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.runtime.Composable

object ComposableSingletonsIncomingCallScreenKt {
    internal val lambda_256323353: @Composable () -> Unit = {}

    internal val lambda_2116944607: @Composable () -> Unit = {
        IncomingCallScreen(
            callerName = "Иван Петров",
            video = false,
            avatarUrl = null,
            onAccept = {},
            onDecline = {},
        )
    }

    /**
     * Differs from the previous lambda only in its long hyphenated caller name and in setting
     * video to true.
     */
    internal val lambda_1187967622: @Composable () -> Unit = {
        IncomingCallScreen(
            callerName = "Мария Сергеевна Иванова-Смирнова",
            video = true,
            avatarUrl = null,
            onAccept = {},
            onDecline = {},
        )
    }
}
