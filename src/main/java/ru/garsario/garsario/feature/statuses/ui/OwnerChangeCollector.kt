package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.statuses.data.StatusFeedState

/** Смена владельца (вход/выход): сбрасываем репозиторий и состояние экрана,
 *  удаляем медиа незаконченного черновика и перезагружаем ленту нового владельца.
 *  Без владельца — только сброс. */
internal class OwnerChangeCollector(
    private val viewModel: StatusesViewModel,
) : FlowCollector<AuthState> {
    override suspend fun emit(state: AuthState) {
        if (viewModel.owner != state.user?.id) {
            // Bumping epoch makes any load still running for the previous owner discard its
            // result.
            viewModel.repo.reset(); viewModel.owner = state.user?.id; viewModel.epoch++
            viewModel._feed.value = StatusFeedState(loading = false)
            viewModel._viewerItems.value = emptyList(); viewModel._viewerLoading.value = false
            viewModel._ui.value = StatusesUiState(); viewModel._viewerOpen.value = false
            // Drop the unfinished draft's media before clearing pending, while its file is still
            // reachable.
            viewModel.pending?.let { viewModel.media.drop(it.media.file) }; viewModel.pending = null
            viewModel.preparingDraft = null   // черновик прежнего владельца сбрасываем
            // Without an owner (signed out) only the reset happens.
            if (viewModel.owner != null) viewModel.load(true)
        }
    }
}
