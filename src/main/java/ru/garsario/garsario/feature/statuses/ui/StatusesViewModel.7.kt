package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.auth.data.AccountEnd084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.media.StatusMedia

@StabilityInferred(parameters = 0)
class StatusesViewModel(
    private val repo: StatusesRepository,
    private val auth: AuthRepository,
    private val media: StatusMedia,
) : ViewModel() {

    private val _ui = MutableStateFlow(StatusesUiState())
    private var pending: StoryDraft? = null
    private var preparingDraft: Any? = null

    private fun prepareDraft(
        file: File,
        photo: Boolean,
        editorCaption: String? = null,
        captured: AccountEnd084 = auth.captureProfileSession(),
    ) {
        // A draft already pending or any busy state rejects the new file and deletes it.
        if (pending != null || _ui.value.busy != StatusesBusy.Idle) {
            media.drop(file)
            return
        }
        // A false result means the captured session can't be used, so the file is dropped.
        if (!auth.mutateProfileSession(captured) { Unit }) {
            media.drop(file)
            return
        }
        val draftAudience = repo.publishAudience
        var prepared = file
        // A fresh token per run lets only the latest preparation clear preparingDraft and reset
        // busy in finally.
        val token = Any()
        preparingDraft = token
        setBusy(StatusesBusy.Preparing)
        viewModelScope.launch {
            try {
                auth.checkProfileSession(captured)
                val asset = if (photo) {
                    // Если подготовить фото не удалось, публикуется исходный файл.
                    prepared = try {
                        media.preparePhoto(file)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        file
                    }
                    // Once a separate copy exists, the source is deleted and only the copy is
                    // tracked.
                    if (prepared != file) media.drop(file)
                    // The limit is 28 × 1024 × 1024 = 29,360,128 bytes; empty files are also
                    // rejected.
                    if (prepared.length() !in 1L..29_360_128L) {
                        toast("Выберите доступное фото размером до ${limitMb()} МБ.")
                        return@launch
                    }
                    PendingPublish.Photo(prepared)
                } else {
                    if (!file.isFile || file.length() <= 0L) {
                        toast("Не удалось открыть файл. Выберите видео заново.")
                        return@launch
                    }
                    val durationMs = media.videoInfo(file)?.durationMs
                    // An unknown (null) duration is accepted.
                    if (durationMs != null && durationMs > 32_000L) {
                        toast("Ролик длиннее 30 секунд — обрежьте и попробуйте снова")
                        return@launch
                    }
                    PendingPublish.Video(file, file.length(), durationMs)
                }
                if (!auth.mutateProfileSession(captured) {
                        pending = StoryDraft(asset, captured, draftAudience)
                        _ui.update { it.copy(isPhoto = photo, caption = editorCaption.orEmpty().take(300)) }
                    }
                ) {
                    return@launch
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                auth.mutateProfileSession(captured) { toast("Не удалось подготовить файл истории.") }
            } finally {
                // Deletes the prepared file unless it became the pending draft's file, so early
                // returns and failures leave no stray file; for video, prepared stays the source
                // file.
                if (pending?.media?.file != prepared) media.drop(prepared)
                if (preparingDraft === token) {
                    preparingDraft = null
                    setBusy(StatusesBusy.Idle)
                }
            }
            // The caption is applied only for a draft owned by the same captured session.
            if (pending?.owner == captured && editorCaption != null) onCaption(editorCaption.take(300))
        }
    }

}
