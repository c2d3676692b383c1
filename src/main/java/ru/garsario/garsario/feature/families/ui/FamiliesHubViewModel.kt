/*
 * Merges the repository's memberships flow with local progress flags into the screen state and
 * starts a load at construction. Refresh and retry start the same coroutine: it first restores
 * saved memberships, then raises a flag, fetches, and clears the flags, keeping an error only on
 * failure. Only one load runs at a time.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Membership

/**
 * Вкладка «Семьи»: репозиторий держит список членств; ViewModel добавляет независимое
 * состояние загрузки/обновления и отдаёт экрану единый `UiState`.
 */
class FamiliesHubViewModel @Inject constructor(
    private val repo: FamiliesRepository,
) : ViewModel() {

    data class UiState(
        val memberships: List<Membership>? = null,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
    )

    private data class Flags(
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
    )

    private val flags = MutableStateFlow(Flags())
    private var job: Job? = null

    /**
     * Loading shows only while memberships are null and a load is active. The error shows only
     * when memberships are null and no load is running, so a failed refresh over a cached list
     * shows no error.
     */
    val state: StateFlow<UiState> = combine(repo.mine, flags) { mine, f ->
        UiState(
            memberships = mine,
            loading = mine == null && f.loading,
            refreshing = f.refreshing,
            error = if (mine == null && !f.loading) f.error else null,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        UiState(memberships = repo.mine.value, loading = repo.mine.value == null),
    )

    init {
        load(false)
    }

    fun refresh() = load(pull = true)
    fun retry() = load(pull = false)

    private fun load(pull: Boolean) {
        // A call made while a load is still active is dropped, not queued.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            runCatching { repo.restoreMine() }
            // A pull sets refreshing instead of loading, so existing content stays visible with a
            // refresh indicator.
            flags.update { it.copy(loading = !pull, refreshing = pull, error = null) }
            // Отмену корутины пробрасываем, остальные ошибки превращаем в результат
            val result = try {
                Result.success(repo.fetchMine())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Replacing the whole Flags clears both indicators at once. On success the error is
            // null.
            flags.value = Flags(loading = false, refreshing = false, error = result.exceptionOrNull()?.let(::humanError))
        }
    }
}
