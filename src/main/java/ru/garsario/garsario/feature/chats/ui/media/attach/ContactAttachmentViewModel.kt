/*
 * Runs the contact picker: it searches users, fetches one fresh public profile and writes it to a
 * contact file, all tied to the profile session captured in open. Each async step runs as the
 * single request job and takes a generation ticket, and a new request, back or close bumps the
 * generation so older results are dropped. The session is checked again before and after each
 * network or disk step, and on every auth state change while a session is held. Calls go open,
 * then query, select or back, then confirm, and close ends the session. Without an owner, every
 * action returns early.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.feature.users.data.UsersRepository

class ContactAttachmentViewModel @Inject constructor(
    private val users: UsersRepository,
    private val auth: AuthRepository,
    private val names: ContactNames,
    private val files: MediaPrepFiles,
) : ViewModel() {
    /**
     * Every state change goes through this flow. load and close replace the whole state instead of
     * copying it, which clears any selection and error.
     */
    private val mutable = kotlinx.coroutines.flow.MutableStateFlow(ContactAttachmentState())
    internal val state: StateFlow<ContactAttachmentState> = mutable.asStateFlow()
    private var request: Job? = null
    // Bumped on every new request; results of older requests are dropped when it no longer matches.
    private var generation = 0L
    /**
     * The profile session captured by open. Null means closed, and actions that need it return
     * early.
     */
    private var owner: AccountEnd? = null

    init {
        viewModelScope.launch {
            auth.state.collect {
                val end = owner ?: return@collect
                // When the auth state changes while a session is held, it is checked again, and a
                // check that throws CancellationException closes the picker.
                try { auth.checkProfileSession(end) } catch (_: CancellationException) { close() }
            }
        }
    }

    fun open() {
        // Closing first drops any previous session and request, so open always starts from the
        // empty state.
        close()
        val captured = auth.captureProfileSession()
        // If the captured session already fails its check, open returns with owner still null, so
        // later actions do nothing.
        try { auth.checkProfileSession(captured) } catch (_: CancellationException) { return }
        owner = captured
        load("")
    }

    /**
     * The query is cut to 100 chars both for the search and for the copy stored in state.
     */
    fun query(value: String) = load(value.take(100))
    /**
     * Repeats the stored query, which has already been cut to 100 chars.
     */
    fun retry() = load(mutable.value.query)

    private fun load(query: String) {
        val captured = owner ?: return
        // Cancelling alone is not enough: a result already past its last suspension could still
        // land, so the ticket check drops it.
        request?.cancel(); generation += 1; val ticket = generation
        // Replacing the whole state clears the selection, the error and the previous people while
        // the search runs.
        mutable.value = ContactAttachmentState(query = query, loading = true)
        request = viewModelScope.launch { try {
            auth.checkProfileSession(captured)
            // Trims the query and strips one leading "@". Keeps at most 200 raw rows, skips rows
            // that do not parse, system accounts and blank ids, keeps the first of duplicate ids
            // and uses the local contact name.
            val found = users.searchUsers(query.trim().removePrefix("@"))
                .take(200)
                .mapNotNull { UserPick.fromJson(it) }
                .filterNot { SystemAccount.isSystem(it.id) || it.id.isBlank() }
                .distinctBy { it.id }
                .map { it.copy(localName = names.name(it.id)) }
            // Checked again after the network call so results fetched under a session that has
            // since ended are not shown.
            auth.checkProfileSession(captured)
            // Only the latest request may publish its result.
            if (generation == ticket) mutable.value = mutable.value.copy(people = found, loading = false)
        } catch (error: kotlinx.coroutines.CancellationException) { throw error } catch (_: Exception) {
            if (generation == ticket) {
                mutable.value = mutable.value.copy(
                    loading = false,
                    error = "Не удалось загрузить людей. Повторите попытку.",
                )
            }
        } }
    }

    fun select(id: String) {
        // Ignored while busy or for an id that is not in the current list.
        if (mutable.value.loading || mutable.value.exporting) return
        if (mutable.value.people.none { it.id == id }) return
        val captured = owner ?: return
        request?.cancel(); generation += 1; val ticket = generation
        // The previous selection and error are cleared first, so a failed fetch returns to the
        // picker list with the error shown.
        mutable.value = mutable.value.copy(loading = true, error = null, selected = null)
        request = viewModelScope.launch {
            try {
                auth.checkProfileSession(captured)
                val fresh = PublicCard.fromJson(users.publicProfile(id))
                auth.checkProfileSession(captured)
                val draft = ContactExport.fromPublicProfile(id, fresh)
                // The ticket is checked after both session checks and after the parse, so a card
                // from a superseded request is never shown.
                if (generation != ticket) return@launch
                mutable.value = mutable.value.copy(selected = draft, loading = false)
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (_: Exception) {
                if (generation != ticket) return@launch
                mutable.value = mutable.value.copy(
                    loading = false,
                    error = "Не удалось получить свежую карточку контакта. Выберите контакт ещё раз.",
                )
            }
        }
    }

    fun back() {
        if (mutable.value.exporting) return
        // Bumping the generation drops a profile fetch that is still running. The people list and
        // query stay, so the picker reappears as it was.
        request?.cancel(); generation += 1
        mutable.value = mutable.value.copy(selected = null, loading = false, error = null)
    }

    fun confirm(onSelectedFile: (File, () -> Boolean) -> Unit) {
        val draft = mutable.value.selected ?: return
        if (mutable.value.exporting || mutable.value.loading) return
        val captured = owner ?: return
        // The generation is not bumped here, so a close() during export drops the result.
        val ticket = generation
        // While exporting is set, select, back and a second confirm return early.
        mutable.value = mutable.value.copy(exporting = true, error = null)
        request = viewModelScope.launch {
            var output: File? = null
            var handedOff = false
            try {
                auth.checkProfileSession(captured)
                // Assigned inside the IO block so the finally block can delete the file even if a
                // later step fails.
                withContext(Dispatchers.IO) { output = draft.write(files) }
                auth.checkProfileSession(captured)
                if (generation != ticket) return@launch
                // The callback also gets a probe that reports whether the captured session still
                // passes its check.
                onSelectedFile(output ?: error("Required value was null.")) {
                    runCatching { auth.checkProfileSession(captured) }.isSuccess
                }
                // Set only after the callback returns; from then on the file belongs to the
                // receiver and is not deleted.
                handedOff = true
                // Resets the state and bumps the generation, which ends the session after a
                // successful handoff.
                close()
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (_: Exception) {
                // A superseded export leaves the state alone, because whatever superseded it has
                // already set the state.
                if (generation == ticket) {
                    mutable.value = mutable.value.copy(
                        exporting = false,
                        error = "Не удалось подготовить файл контакта. Повторите попытку.",
                    )
                }
            } finally {
                // Runs on success, failure and cancellation alike, so a written file is deleted
                // unless it reached the receiver.
                if (!handedOff) output?.delete()
            }
        }
    }

    /**
     * Bumping the generation makes any in-flight result be dropped.
     */
    fun close() { request?.cancel(); request = null; generation += 1; owner = null; mutable.value = ContactAttachmentState() }
}
