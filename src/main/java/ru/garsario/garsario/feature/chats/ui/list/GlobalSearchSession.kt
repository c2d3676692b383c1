/*
 * Holds the global search UI state in a StateFlow and keeps at most one load job. input starts a
 * fresh debounced first-page load, more appends the page at the next cursor, and retry repeats the
 * current query. Each launch captures the generation counter and the epoch, and load publishes
 * only while both still match. reset, or a change in epoch(), drops the whole state, recent
 * searches included. load tries the category endpoint, can fall back to the legacy fetch on a
 * first-page 404, and follows empty pages before publishing.
 */
package ru.garsario.garsario.feature.chats.ui.list

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.ui.search.SearchPage

/**
 * Global search session with debounced input and cursor paging.
 *
 * When the server answers the first page with 404, text search for the "All"
 * category falls back to the legacy endpoint, which needs at least two
 * characters; other categories report that they are not available.
 */
internal class GlobalSearchSession(
    private val scope: CoroutineScope,
    private val fetch: suspend (String, String?, String?) -> JsonObject,
    private val legacyFetch: suspend (String, String?) -> JsonObject,
    private val epoch: () -> Long,
) {
    private val mutable = MutableStateFlow(GlobalSearchState())
    val state = mutable.asStateFlow()
    /**
     * Only the latest job is kept. input and reset cancel it before anything new starts.
     */
    private var job: Job? = null
    /**
     * Bumped on every input and reset. A load that captured an older value drops its result.
     */
    private var generation = 0L
    /**
     * The epoch seen at the last reset. A different epoch() value means the state belongs to an
     * earlier session.
     */
    private var owner = epoch()

    fun reset() {
        // The whole state is replaced, so recent searches are cleared too.
        job?.cancel(); generation += 1; owner = epoch(); mutable.value = GlobalSearchState()
    }

    fun input(query: String, category: SearchCategory = mutable.value.category) {
        // When `epoch()` has moved since the last reset, the old results, recent searches and
        // pending load are discarded before the new query is applied.
        if (owner != epoch()) reset()
        job?.cancel(); generation += 1
        // A query longer than 200 characters is cut to 200 before it is stored or sent.
        val request = generation; val captured = owner; val q = query.take(200)
        // Results, cursor and flags are cleared in one step, so old hits are never shown under the
        // new query. Recent searches are kept.
        mutable.value = mutable.value.copy(
            query = q, category = category, items = emptyList(), cursor = null,
            loading = false, searched = false, error = null, legacy = false,
            categoryGap = false, scanIncomplete = false,
        )
        // A blank query only stays idle for "All". Other categories still load with an empty
        // query.
        if (q.isBlank() && category == SearchCategory.All) return
        mutable.value = mutable.value.copy(loading = true)
        // The 350 ms delay runs inside the cancellable job, so each new input cancels the previous
        // wait and no request is sent for it.
        job = scope.launch { delay(350L); load(request, captured, null, append = false) }
    }

    /**
     * Reruns the stored query in the current category through the full debounce path.
     */
    fun retry() = input(mutable.value.query)

    /**
     * Does nothing while loading, when there is no next cursor, or after the epoch has moved. In
     * the last case the state is not reset here.
     */
    fun more() {
        val s = mutable.value
        // Paging reuses the current `generation`, so a later `input` or `reset` invalidates a page
        // still in flight.
        if (!s.loading && s.cursor != null && owner == epoch()) {
            // Setting loading here blocks a second more() until this page finishes.
            mutable.value = s.copy(loading = true, error = null)
            val request = generation; val captured = owner
            job = scope.launch { load(request, captured, s.cursor, append = true) }
        }
    }

    /**
     * Records the current query and category with the picked label. If the epoch has moved, the
     * state is reset instead and nothing is recorded.
     */
    fun remember(label: String, avatar: String?) {
        if (owner != epoch()) { reset(); return }
        val s = mutable.value
        mutable.value = s.copy(recent = rememberSearch(s.recent, RecentSearch(s.query, label, avatar, s.category)))
    }

    fun clearRecent() { mutable.value = mutable.value.copy(recent = emptyList()) }

    /**
     * Both input and more end up here. append tells a first page from a following page.
     */
    private suspend fun load(request: Long, captured: Long, cursor: String?, append: Boolean) {
        // The state is read once, after the debounce. The query, category and legacy flag used for
        // every fetch in this load come from this snapshot.
        val s = mutable.value
        if (!isCurrent(request, captured)) return
        try {
            // After a session has fallen back to legacy, its later pages keep the legacy fetch,
            // because the published state carries legacy until the next input.
            var legacy = s.legacy
            val first = if (legacy) legacy(s.query, cursor) else {
                // The query is trimmed before it is sent, while the stored query keeps its spaces.
                try { GlobalPage.parse(fetch(s.query.trim(), s.category.wire, cursor)) }
                catch (error: CancellationException) { throw error }
                catch (error: Exception) {
                    // Only a 404 can trigger the fallback. Every other error goes to the outer
                    // catch.
                    if (ApiErrors.status(error) != 404) throw error
                    // The fallback applies only to the first page. A 404 while paging is reported
                    // as an ordinary error.
                    if (cursor != null) throw error
                    if (s.category != SearchCategory.All) {
                        // This flag makes the catch below show the categories explanation.
                        if (isCurrent(request, captured)) mutable.value = mutable.value.copy(categoryGap = true)
                        throw IllegalStateException(
                            "Поиск по категориям ещё не доступен на сервере. Доступен текстовый поиск «Все»."
                        )
                    }
                    legacy = true
                    // The length is counted after trimming, so for example " a " fails here.
                    if (s.query.trim().length < 2) throw IllegalStateException(
                        "Текстовый поиск на прежнем сервере требует хотя бы два символа."
                    )
                    legacy(s.query, cursor)
                }
            }
            // Follow up to two cursors of pages that came back without hits
            // before publishing the result.
            var page = first; var previous = cursor; var followed = 0
            // Follows at most two further cursors while pages come back empty, e.g. an empty first
            // page with cursor c1 leads to fetches of c1 and then c2 before publishing. Legacy
            // pages are never followed, and a cursor equal to the one just requested stops the
            // loop.
            while (!legacy && page.items.isEmpty() && page.cursor != null && page.cursor != previous && followed < 2 && isCurrent(request, captured)) {
                // Each followed cursor is published, so if this load fails partway, a later more()
                // resumes after the pages already skipped.
                mutable.value = mutable.value.copy(
                    cursor = page.cursor,
                    scanIncomplete = page.scanIncomplete,
                )
                previous = page.cursor
                page = GlobalPage.parse(fetch(s.query.trim(), s.category.wire, previous))
                followed++
            }
            // A server that repeats the requested cursor would make paging loop, so this is
            // treated as a failure.
            if (page.cursor != null && page.cursor == previous) throw IllegalArgumentException("Сервер повторил курсор поиска")
            // The result is published only if no newer input or reset came in. Otherwise it is
            // dropped without a message.
            if (isCurrent(request, captured)) {
                val current = mutable.value
                // Appending removes duplicates by message id, so a hit repeated across pages
                // appears once. categoryGap mirrors legacy, and backendConfirmed is true only for
                // the category endpoint.
                mutable.value = current.copy(
                    items = (if (append) current.items + page.items else page.items).distinctBy { it.message.id },
                    cursor = page.cursor?.takeIf { it != previous }, loading = false, searched = true,
                    error = null, legacy = legacy, categoryGap = legacy,
                    scanIncomplete = page.scanIncomplete, backendConfirmed = !legacy,
                )
            }
        } catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            if (isCurrent(request, captured)) {
                // On a categories 404 show the explanation instead of a network
                // error; other failures keep their `ApiErrors.message`, except a
                // too-short legacy query, which gets its own text.
                val text = if (mutable.value.categoryGap && s.category != SearchCategory.All)
                    "Поиск по категориям ещё не доступен на сервере. Доступен текстовый поиск «Все»."
                else ApiErrors.message(
                    error,
                    if (error is IllegalStateException && s.query.trim().length < 2)
                        "Текстовый поиск на прежнем сервере требует хотя бы два символа."
                    else "Ошибка сети. Проверьте подключение."
                )
                // An error keeps the current items, so a failed more() leaves the earlier pages on
                // screen.
                mutable.value = mutable.value.copy(loading = false, error = text)
            }
        }
    }

    /**
     * Adapts a legacy SearchPage to GlobalPage. scanIncomplete stays at its default, false.
     */
    private suspend fun legacy(q: String, cursor: String?): GlobalPage {
        val p = SearchPage.fromJson(legacyFetch(q.trim(), cursor))
        // Legacy hits carry an empty list in `GlobalHit`, and `nextBefore` becomes the cursor.
        return GlobalPage(p.items.map { GlobalHit(it, emptyList()) }, p.nextBefore)
    }

    /**
     * A load counts only while no later input or reset has bumped `generation` and `epoch()` still
     * equals the value captured at launch. Otherwise its results and errors are dropped.
     */
    private fun isCurrent(request: Long, captured: Long) = request == generation && captured == epoch()
}
