/*
 * Runs a suspend block for ChannelsViewModel and turns its failures into view state: every
 * non-cancellation exception sets an error message, HTTP 401, 403 or 404 first empties the channel
 * and drops its cached header, and loading always ends; state is touched only while the signed-in
 * user id still equals the captured account.
 */
package ru.garsario.garsario.feature.channels

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import retrofit2.HttpException
import ru.garsario.garsario.core.api.ApiErrors

internal class ChannelsTask(
    private val viewModel: ChannelsViewModel,
    private val account: String?,
    private val block: suspend () -> Unit,
) {

    suspend fun run() {
        try {
            block()
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation propagates and is never shown as an error.
            throw cause
        } catch (cause: Exception) {
            // Only report into the state if the same account is still signed in.
            if (account == viewModel.auth.state.value.user?.id) {
                // The channel is no longer reachable: forget its header and clear its content.
                if (cause is HttpException && cause.code() in setOf(401, 403, 404)) {
                    // The channel id is read here, before the update below sets channel to null.
                    viewModel.mutable.value.channel?.id?.let { channelId ->
                        viewModel.headers.remove(channelId)
                    }
                    viewModel.mutable.update {
                        it.copy(
                            channel = null,
                            header = null,
                            posts = emptyList(),
                            pinned = emptyList(),
                            notice = null,
                        )
                    }
                }
                viewModel.mutable.update { it.copy(error = ApiErrors.message(cause)) }
            }
        } finally {
            if (account == viewModel.auth.state.value.user?.id) {
                // Runs after success, failure and cancellation alike.
                viewModel.mutable.update { it.copy(loading = false) }
            }
        }
    }
}
