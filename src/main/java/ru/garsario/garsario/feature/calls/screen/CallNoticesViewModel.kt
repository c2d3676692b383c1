package ru.garsario.garsario.feature.calls.screen

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary

/** Exposes the call notice broker and the live call summary to the notice host. */
class CallNoticesViewModel
@Inject
constructor(
    val notices: CallNotices,
    callApi: CallApi,
) : ViewModel() {
    // The call API's summary flow is passed through as-is; nothing is collected or cached here.
    val summary: StateFlow<CallSummary> = callApi.summary
}
