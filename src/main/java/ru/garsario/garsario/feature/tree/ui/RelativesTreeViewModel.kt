package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinMatch
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.data.KinRepository

class RelativesTreeViewModel @Inject constructor(private val repo: KinRepository) : ViewModel() {

    // Снимок дерева на время удаления: пока он не null, экран показывает его вместо живого дерева.
    // Сбрасывается в null, если удаление не удалось.
    private val frozen = MutableStateFlow<KinTree?>(null)

    // Что рисует экран: замороженный снимок, если он есть, иначе — живое дерево из репозитория.
    val tree = combine(repo.tree, frozen) { live, snap -> snap ?: live }
        .stateIn(viewModelScope, SharingStarted.Eagerly, repo.tree.value)

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    // Сообщения об ошибках сохранения — одноразовый эффект; экран показывает их в Snackbar'е.
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each message to only one collector, and trySend drops a message if the
     * buffer is full.
     */
    val messages = _messages.receiveAsFlow()

    // Сигнал «закрыть экран» после успешного удаления. Channel(CONFLATED): повторы коллапсятся.
    private val _closed = Channel<Unit>(Channel.CONFLATED)
    /**
     * With CONFLATED capacity trySend never fails, and repeated signals sent before collection
     * become one.
     */
    val closed = _closed.receiveAsFlow()

    fun add(anchorId: String, relation: String, draft: KinDraft) = save {
        it.addRelative(anchorId, relation, draft.toNewPerson()) != null
    }

    fun changeParent(childId: String, father: Boolean, relation: String, draft: KinDraft) = save {
        it.changeParent(childId, father, relation, draft.toNewPerson()) != null
    }

    fun edit(personId: String, draft: KinDraft) = save {
        // An unknown id changes nothing and reports false.
        val p = it.get(personId) ?: return@save false
        // The ego takes a separate apply path from other relatives.
        if (personId == it.egoId) draft.applyToEgo(p) else draft.applyTo(p)
        true
    }

    fun delete(personId: String) {
        // Пока идёт сохранение, удаление игнорируется.
        if (_busy.value) return
        // Снимок дерева в момент удаления; при неудаче он снимается, при успехе экран закрывается.
        frozen.value = repo.tree.value
        // The busy check above matters: if save dropped this call, frozen would stay set with
        // nothing to clear it.
        save(
            onDone = { ok -> if (ok) _closed.trySend(Unit) else frozen.value = null },
            change = {
                if (personId == it.egoId || it.get(personId) == null) false
                else {
                    it.removePerson(personId); true
                }
            },
        )
    }

    suspend fun search(q: String): List<KinMatch> = repo.searchUsers(q)

    // Применяет изменение к дереву через репозиторий; пока идёт сохранение, новые вызовы игнорируются.
    // При ошибке отправляет сообщение и сообщает onDone(false).
    private fun save(onDone: (Boolean) -> Unit = {}, change: (KinTree) -> Boolean) {
        if (_busy.value) return
        // Set before launch, so a second call made before the coroutine starts is dropped.
        _busy.value = true
        viewModelScope.launch {
            val ok = try {
                repo.update(change)
            } catch (e: CancellationException) {
                // Отмену не глотаем.
                throw e
            } catch (e: Exception) {
                _messages.trySend("Не удалось сохранить: ${ApiErrors.message(e)}")
                false
            } finally {
                // Cleared on success, failure and cancellation alike; otherwise every later save
                // would be ignored.
                _busy.value = false
            }
            // Runs after busy is cleared, and is skipped on cancellation because that exception is
            // rethrown.
            onDone(ok)
        }
    }
}
