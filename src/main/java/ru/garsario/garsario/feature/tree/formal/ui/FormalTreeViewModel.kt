/*
 * ViewModel for one family's formal tree screen: it loads the tree, reloads it quietly whenever
 * the repository's change stream concerns this family, and submits edits. `load` first shows a
 * saved copy, then fetches a fresh one. It shows a spinner or an error only while no tree is on
 * screen. Its own state lives in `local`, which `state` combines with the settings' heritage image
 * URL.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.families.ui.humanError
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository

class FormalTreeViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FormalTreeRepository,
    settings: AppSettingsRepository,
) : ViewModel() {
    /**
     * Missing arguments become an empty string, which is then passed as-is to every repository
     * call.
     */
    val familyId: String = savedState["familyId"] ?: ""
    val familyName: String = savedState["familyName"] ?: ""

    /**
     * Holds only what this ViewModel changes itself; the settings part is merged in by `state`.
     */
    private data class Local(
        val tree: LoadState<FamilyTree> = LoadState.Loading,
        val submitting: Boolean = false,
    )
    private val local = MutableStateFlow(Local())

    data class UiState(
        val tree: LoadState<FamilyTree> = LoadState.Loading,
        val heritageUrl: String? = null,
        val submitting: Boolean = false,
    )

    /** Локальное состояние вместе со ссылкой на родовое изображение из [AppSettingsRepository]. */
    val state: StateFlow<UiState> = combine(local, settings.state) { l, s ->
        UiState(l.tree, s.heritageImageUrl, l.submitting)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    /**
     * Tracks the running load so that a newer call can cancel it, leaving at most one load active.
     */
    private var loadJob: Job? = null

    init {
        load()
        // Изменения, касающиеся этой семьи, — тихо перезагрузить дерево (без спиннера).
        viewModelScope.launch {
            // Collection runs for the ViewModel's lifetime, and each matching change triggers a
            // quiet reload.
            repo.changes.collect { if (FormalTreeRepository.concernsFamily(it, familyId)) load(quiet = true) }
        }
    }

    /** [quiet]=true — фоновое обновление без спиннера загрузки. */
    fun load(quiet: Boolean = false) {
        // Cancelling first keeps a slower, older fetch from overwriting the result of this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Дерева ещё нет — сперва показать сохранённое, затем загрузить актуальное.
            if (local.value.tree !is LoadState.Ready) {
                // Any failure reading the saved tree is ignored, and loading falls through to the
                // network fetch.
                runCatching { repo.savedTree(familyId) }.getOrNull()
                    ?.let { local.update { s -> s.copy(tree = LoadState.Ready(it)) } }
            }
            // Read after the saved-tree step, so a cached tree found there also suppresses the
            // spinner.
            val shown = local.value.tree is LoadState.Ready
            // Спиннер — только при явной загрузке, когда дерева на экране ещё нет.
            if (!quiet && !shown) {
                local.update { it.copy(tree = LoadState.Loading) }
            }
            val result = try {
                Result.success(repo.getTree(familyId))
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer one ends silently instead of
                // reporting a failure.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { tree -> local.update { it.copy(tree = LoadState.Ready(tree)) } }
                .onFailure { e ->
                    if (local.value.tree !is LoadState.Ready) {   // дерево уже есть — молчим
                        // For example, a quiet reload that fails while a tree is shown leaves that
                        // tree unchanged.
                        local.update { it.copy(tree = LoadState.Failed(humanError(e))) }
                    }
                }
        }
    }

    /**
     * Отправить правку дерева: [kind] — вид правки, [payload] — её тело. [onDone] получает
     * текст ошибки или null при успехе. Само дерево не перезагружаем.
     */
    fun submit(kind: String, payload: JsonObject, onDone: (error: String?) -> Unit) {
        // A second call during a submission returns at once, and its `onDone` is never invoked.
        if (local.value.submitting) return
        viewModelScope.launch {
            local.update { it.copy(submitting = true) }
            val error = try {
                repo.submitChange(familyId, kind, payload)
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                humanError(e)
            }
            // The flag is cleared before `onDone`, so the callback already sees `submitting` as
            // false.
            local.update { it.copy(submitting = false) }
            onDone(error)
        }
    }
}
