/*
 * Loads the owner's status feed in two stages: first the saved feed, then a fresh fetch. Each
 * state write first compares generation with viewModel.epoch, so results that arrive after an
 * owner change are discarded.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState

/** Грузит ленту: при первом показе сначала подставляет сохранённую, затем
 *  запрашивает свежую. generation сверяется с epoch, чтобы отбросить результат
 *  после смены владельца. */
internal suspend fun loadStatuses(initial: Boolean, viewModel: StatusesViewModel, generation: Long) {
    // The saved feed is read only on the first load of an empty feed. A read failure just yields
    // null.
    if (initial && viewModel._feed.value.items.isEmpty()) {
        val savedFeed = runCatching { viewModel.repo.savedFeed() }.getOrNull()
        if (!savedFeed.isNullOrEmpty() && generation == viewModel.epoch)
            // Checked again inside update, so items that arrived in the meantime are kept.
            viewModel._feed.update { if (it.items.isEmpty()) StatusFeedState(savedFeed, false) else it }
    }
    val hadItems = viewModel._feed.value.items.isNotEmpty()
    if (generation != viewModel.epoch) return
    viewModel._feed.update {
        // Items already on screen stay visible under a refreshing flag. An empty feed shows full
        // loading and clears the old error.
        if (hadItems) it.copy(refreshing = true) else it.copy(loading = true, error = null)
    }
    try {
        val fresh = viewModel.repo.feed()
        // Example: the load started with generation 3, and the owner changed during feed(),
        // raising epoch to 4, so fresh is dropped.
        if (generation != viewModel.epoch) return
        viewModel._feed.value = StatusFeedState(items = fresh, loading = false)
        if (viewModel.repo.publicScope) viewModel.replacePublicViewer(fresh)
        viewModel.dropReported()
        // после обновления номер страницы зажимаем в границы просмотрщика
        viewModel._ui.update { it.copy(page = StatusFeedOps.clampPage(it.page, viewModel._viewerItems.value.size)) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (generation != viewModel.epoch) return
        val msg = "Не удалось загрузить: ${StatusesViewModel.failText(e)}"
        // A failed refresh keeps the shown items and toasts only on later loads. An empty feed
        // shows the error instead.
        if (hadItems) {
            viewModel._feed.update { it.copy(refreshing = false) }
            if (!initial) viewModel.toast(msg)
        } else viewModel._feed.update { it.copy(loading = false, error = msg, refreshing = false) }
        if (initial) Log.i("XionStatuses", "лента статусов не загрузилась: ${e.javaClass.simpleName}")
    }
}
