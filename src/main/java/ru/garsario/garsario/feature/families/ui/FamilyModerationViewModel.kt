package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.JoinRequest
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository
import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest

/** Состояние экрана модерации для одной семьи: заявки на вступление и правки дерева. */
class FamilyModerationViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val families: FamiliesRepository,
    private val tree: FormalTreeRepository,
) : ViewModel() {

    val familyId: String = savedState["familyId"] ?: ""
    val familyName: String = savedState["familyName"] ?: ""

    data class UiState(
        val joins: LoadState<List<JoinRequest>> = LoadState.Loading,
        val treeRequests: LoadState<List<TreeChangeRequest>> = LoadState.Loading,
        /** Дерево семьи — источник имён для правок, ссылающихся на персон по id. */
        val familyTree: FamilyTree? = null,
        val refreshingJoins: Boolean = false,
        val refreshingTree: Boolean = false,
        /** id заявок, по которым идёт решение — кнопки блокируются от двойного нажатия. */
        val busy: Set<String> = emptySet(),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * A Channel delivers each message once to one collector and is not replayed on resubscription;
     * messages sent while nobody collects wait in the buffer.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private var joinsJob: Job? = null
    private var treeJob: Job? = null

    init {
        loadJoins()
        loadTreeRequests()
        // Событийная свежесть: пришла новая заявка на вступление — обновляем список
        viewModelScope.launch {
            families.changes.collect { change ->
                if (change.name.startsWith("membership")) loadJoins(quiet = true)
            }
        }
        viewModelScope.launch {
            // Only tree changes concerning this family trigger a reload; the shown list stays
            // visible meanwhile.
            tree.changes.collect { change ->
                if (FormalTreeRepository.concernsFamily(change, familyId)) loadTreeRequests(quiet = true)
            }
        }
    }

    /** quiet — обновление поводом к событию: текущий список остаётся видимым. pull — жест
     *  обновить: крутим индикатор обновления, а не весь экран. Предыдущая загрузка отменяется. */
    fun loadJoins(quiet: Boolean = false, pull: Boolean = false) {
        // Only the newest load may write state: cancelling the previous job keeps a slower, older
        // response from overwriting a newer one.
        joinsJob?.cancel()
        joinsJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    joins = if (quiet && it.joins is LoadState.Ready) it.joins else LoadState.Loading,
                    refreshingJoins = pull,
                )
            }
            val result = try {
                Result.success(families.pendingJoinRequests(familyId))
            } catch (e: CancellationException) {
                // A superseded load ends through cancellation here instead of being turned into a
                // Failed state.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            _state.update {
                it.copy(
                    joins = result.fold(
                        onSuccess = { joins -> LoadState.Ready(joins) },
                        // Фоновое обновление с уже показанным списком не должно сносить
                        // экран ошибкой, когда список ещё валиден.
                        onFailure = { e ->
                            if (quiet && it.joins is LoadState.Ready) it.joins
                            else LoadState.Failed(e.humanError())
                        },
                    ),
                    refreshingJoins = false,
                )
            }
        }
    }

    fun loadTreeRequests(quiet: Boolean = false, pull: Boolean = false) {
        treeJob?.cancel()
        treeJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    treeRequests = if (quiet && it.treeRequests is LoadState.Ready) it.treeRequests else LoadState.Loading,
                    refreshingTree = pull,
                )
            }
            val result = try {
                Result.success(tree.pending(familyId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Правки add_person/edit_person несут имена в payload; остальным для имён
            // нужно дерево семьи.
            val needsNames = result.getOrNull()?.any { it.kind !in NAMED_IN_PAYLOAD } == true
            // Ошибка загрузки дерева не валит список: имена просто не подтянутся
            val freshTree = if (needsNames) {
                try {
                    tree.getTree(familyId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } else null
            _state.update {
                it.copy(
                    treeRequests = result.fold(
                        onSuccess = { requests -> LoadState.Ready(requests) },
                        // Провал quiet-перезагрузки при уже показанном списке — не потеря экрана
                        onFailure = { e ->
                            if (quiet && it.treeRequests is LoadState.Ready) it.treeRequests
                            else LoadState.Failed(e.humanError())
                        },
                    ),
                    // Без свежего дерева остаётся прежнее.
                    familyTree = freshTree ?: it.familyTree,
                    refreshingTree = false,
                )
            }
        }
    }

    private companion object {
        /** kind-и древа, чей payload — правка персоны с полями имени. */
        val NAMED_IN_PAYLOAD = setOf("add_person", "edit_person")
    }

    fun decideJoin(request: JoinRequest, approve: Boolean) = decide(request.id) {
        if (approve) families.approveMembership(request.id) else families.rejectMembership(request.id)
        // The reload is quiet, so the list stays on screen while the decided request drops out. It
        // runs as its own job, so busy is released without waiting for it.
        loadJoins(quiet = true)
    }

    fun decideTree(request: TreeChangeRequest, approve: Boolean) = decide(request.id) {
        if (approve) tree.approve(request.id) else tree.reject(request.id)
        loadTreeRequests(quiet = true)
    }

    /** Общий каркас решения: занять запись (защита от двойного тапа), решить,
     *  при ошибке сообщить и освободить запись. */
    private fun decide(id: String, block: suspend () -> Unit) {
        // viewModelScope starts on Dispatchers.Main.immediate, so a call from the main thread
        // marks the id busy before decide returns, and a second tap on the same id stops here
        // without launching.
        if (id in _state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = it.busy + id) }
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // trySend does not suspend; once the buffer is full the message is dropped instead
                // of blocking the decision.
                _messages.trySend(e.humanError())
            }
            // The id is released after both success and failure, so the buttons unlock again
            // either way.
            _state.update { it.copy(busy = it.busy - id) }
        }
    }
}
