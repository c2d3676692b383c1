/*
 * Backs a create-post screen. It keeps an editable form (text, optional family, up to MAX_PHOTOS
 * photo files) in a MutableStateFlow and combines it with the user's approved families into one
 * UiState. Submitting prepares each photo in order, passes the text, family and prepared photos to
 * FeedRepository, and shows progress strings along the way. One-off messages go through a buffered
 * channel. While saving is true, family and photo changes are ignored, but text edits still apply.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.CreatePostRoute
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep
import ru.garsario.garsario.feature.feed.data.PreparedPhoto

class CreatePostViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FeedRepository,
    private val families: FamiliesRepository,
    private val prep: PostPhotoPrep,
) : ViewModel() {

    data class Form(
        val text: String = "",
        val familyId: String? = null,
        val photos: List<File> = emptyList(),
        val saving: Boolean = false,
        // "Готовим фото i из n…" / "Загружаем фото k из n…" — во время отправки, null вне её
        val progress: String? = null,
        val done: Boolean = false,
    ) {
        /**
         * Blank text cannot be submitted; submit() also trims the text and checks it again.
         */
        val canSubmit: Boolean get() = !saving && text.isNotBlank()
        val canAddPhoto: Boolean get() = !saving && photos.size < MAX_PHOTOS
    }

    data class UiState(
        val form: Form = Form(),
        val families: List<Family>? = null,
    )

    /**
     * The family preselection comes from the navigation route, so the screen can open already
     * bound to a family.
     */
    private val form = MutableStateFlow(
        Form(familyId = savedState.toRoute<CreatePostRoute>().familyId),
    )
    /**
     * When families.mine is null, families stays null rather than becoming empty. The initial
     * value shows the form before any families arrive, and the upstream stays active for 5 s after
     * the last subscriber leaves.
     */
    val state: StateFlow<UiState> = combine(form, families.mine) { f, mine ->
        // Только семьи с подтверждённым членством
        UiState(f, mine?.filter { it.isApproved }?.map { it.family })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState(form.value))

    /**
     * Being buffered lets addPhotos use trySend without suspending, and receiveAsFlow hands each
     * message to a single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        viewModelScope.launch { families.refreshMine() }
    }

    fun onText(text: String) = form.update { it.copy(text = text) }
    fun onFamily(familyId: String?) = form.update { if (it.saving) it else it.copy(familyId = familyId) }

    fun addPhotos(uris: List<File>) {
        val f = form.value
        if (f.saving || uris.isEmpty()) return
        // Duplicates are dropped before the cap is applied, and existing photos come first. For
        // example, 8 existing photos plus 4 new distinct ones make 12, which triggers the message
        // and keeps the first 10.
        val all = (f.photos + uris).distinct()
        if (all.size > MAX_PHOTOS) _messages.trySend("К записи можно приложить не больше $MAX_PHOTOS фото")
        form.update { it.copy(photos = all.take(MAX_PHOTOS)) }
    }

    fun removePhoto(uri: File) = form.update { if (it.saving) it else it.copy(photos = it.photos - uri) }

    fun submit() {
        val f = form.value
        val text = f.text.trim()
        if (!f.canSubmit || text.isEmpty()) return
        // saving is set before the coroutine starts, so a repeated submit() sees canSubmit false
        // and returns.
        form.update { it.copy(saving = true, progress = null) }
        viewModelScope.launch {
            // try/finally — кеш-копии удаляются на ЛЮБОМ пути выхода (отмена, ошибка, успех)
            val prepared = mutableListOf<PreparedPhoto>()
            try {
                // Photos come from the snapshot f taken at submit time; edits are blocked while
                // saving.
                val total = f.photos.size
                for ((i, uri) in f.photos.withIndex()) {
                    form.update { it.copy(progress = "Готовим фото ${i + 1} из $total…") }
                    try {
                        prepared += prep.prepare(uri)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        form.update { it.copy(saving = false, progress = null) }
                        _messages.send(
                            if (total > 1) "Не получилось прочитать фото ${i + 1}. Уберите его или выберите другое"
                            else "Не получилось прочитать фото. Выберите другое",
                        )
                        return@launch
                    }
                }
                // The callback receives k, which drives the upload progress text against the same
                // total.
                repo.createPost(text, f.familyId, prepared) { k ->
                    form.update { it.copy(progress = "Загружаем фото $k из $total…") }
                }
                form.update { it.copy(saving = false, progress = null, done = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                form.update { it.copy(saving = false, progress = null) }
                _messages.send(feedErrorText(e))
            } finally {
                // Only the photos prepared so far are passed here, which may be an empty list.
                prep.discard(prepared)
            }
        }
    }

    companion object {
        const val MAX_PHOTOS = 10
    }
}
