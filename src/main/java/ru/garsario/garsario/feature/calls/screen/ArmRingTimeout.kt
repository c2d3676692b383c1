package ru.garsario.garsario.feature.calls.screen

import kotlinx.coroutines.delay

// Leaves the call if it is still ringing once the timeout has passed.
internal class ArmRingTimeout (
    private val viewModel: CallScreenViewModel
) {
    suspend fun run() {
        // Incoming calls give up after 45 seconds, outgoing ones after 60.
        val timeout =
            if (viewModel.route.incoming) 45_000L
            else 60_000L

        delay(timeout)

        val c = viewModel.engine.state.value

        // Does nothing if talk already started, the call is inactive, or close was sent.
        if (
            !viewModel.closeSent &&
            c.active &&
            c.talkStartedAt == null
        ) {
            val noAnswer =
                c.initiator &&
                        c.serverAcked &&
                        c.peers.isEmpty()

            if (noAnswer) {
                viewModel.notices.show(
                    "Не отвечает"
                )
            }

            viewModel.leave()
        }
    }
}
