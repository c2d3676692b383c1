/*
 * Serves story media to the UI as files, leases and decoded images, scoped to the signed-in user
 * and the session epoch. file() captures the session and switches the active owner when the user
 * or epoch changes. It then builds a StoryFetch that retries once after a 401 refresh, and passes
 * it to StoryPrivateCache, which fetches, validates and stores the media. lease() pins the cached
 * file until the lease is closed, and image() decodes a leased file through StoryDecodedImages. A
 * current() closure is rechecked around suspensions, so a sign-out, a session change or
 * cancellation aborts the work.
 */
package ru.garsario.garsario.feature.statuses.media

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryContract

/**
 * As a singleton, the active owner, the decoded images and the cache's pin counts are shared by
 * every caller.
 */
@Singleton
class StoryMediaService @Inject constructor(
    @Named("bare") bare: OkHttpClient,
    private val tokens: TokenStorage,
    private val auth: AuthRepository,
    private val refresher: TokenRefresher,
    private val repository: StatusesRepository,
    @ApplicationScope private val scope: CoroutineScope
) {
    /**
     * Redirects come back as their 3xx status instead of being followed, failed connections are
     * not silently retried, and nothing is kept in the HTTP cache. The call timeout bounds the
     * whole exchange, including the body.
     */
    private val http = bare.newBuilder()
        .followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).cache(null)
        .callTimeout(120, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Keys are owner|epoch|file name, and the whole set is cleared whenever the owner key changes.
     */
    private val decoded = StoryDecodedImages()
    private val ownerLock = Any()
    /**
     * The cache is built with no default fetch, so every call into cache.file must pass a
     * StoryFetch explicitly, as file() does.
     */
    private val cache by lazy {
        StoryPrivateCache(File(AppDirs.cacheDir, "stories-private115"))
    }
    /**
     * Holds owner|epoch, or null after retire(). It is read and written only under ownerLock.
     */
    private var activeOwner: String? = null

    /**
     * The same key twice is a no-op. A new key clears decoded images under the lock, then retires
     * the previous owner's cached files in the background.
     */
    private fun ownerChanged(key: String?) {
        val old = synchronized(ownerLock) {
            // Because synchronized is inline, this return leaves ownerChanged itself, not only the
            // lambda.
            if (activeOwner == key) return
            (activeOwner).also {
                activeOwner = key
                decoded.clear()
            }
        }
        // Retry retiring the previous owner's cache up to 20 times, 250 ms apart.
        if (old != null) scope.launch(Dispatchers.IO) {
            // cache.retire reports false while any of the old owner's files are pinned by a lease,
            // so the retries give open leases time to close.
            repeat(20) {
                // A false result or an exception counts as a failed attempt. After about 5 s in
                // total it gives up silently.
                if (runCatching { cache.retire(old) }.getOrDefault(false)) return@launch
                delay(250)
            }
        }
    }

    suspend fun file(
        item: StatusItem,
        thumbnail: Boolean = false,
        pin: Boolean = false,
        onPinned: (File) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        // Fails with IllegalStateException when nobody is signed in.
        val owner = auth.state.value.user?.id ?: error("No story session")
        val captured = auth.captureProfileSession()
        // current() holds only while this job is active, the same user is signed in and the
        // captured session still checks. It is rechecked after every suspension.
        coroutineContext[Job].let { job ->
        fun current() = job?.isActive == true &&
            auth.state.value.user?.id == owner &&
            runCatching { auth.checkProfileSession(captured) }.isSuccess

        check(current())
        // The key pairs the user with the session epoch, so a new epoch for the same user also
        // clears decoded images and retires the old cache.
        ownerChanged("$owner|${captured.epoch}")
        if (!item.protectedMedia) {
            // Unprotected media must match a listed item by id and video URL. Otherwise this
            // throws IllegalArgumentException.
            require(repository.byAuthor(item.author.id).any { it.id == item.id && it.videoUrl == item.videoUrl })
        }
        // The cache calls this fetcher twice per uncached item, a HEAD and then a GET, and each
        // call goes through the session checks and the 401 retry.
        val result = object : StoryFetch {
            override suspend fun fetch(path: String, head: Boolean): StoryBytes {
                check(current())
                // The snapshot taken here is the one handed to refreshAfter401. A fresh snapshot
                // is read only after a refresh succeeds.
                var snapshot = tokens.snapshot()
                check(current())
                var result = fetchRequest(path, item, snapshot, head, ::current)
                // On 401 refresh the credential once and repeat the request.
                if (result.status == 401 && item.protectedMedia && current()) {
                    val refreshed = refresher.refreshAfter401(snapshot)
                    check(current())
                    // A failed refresh returns the original 401 result.
                    if (refreshed != null) {
                        snapshot = tokens.snapshot()
                        check(current())
                        result = fetchRequest(path, item, snapshot, head, ::current)
                    }
                }
                return result
            }
        }
        // The key must match the one given to ownerChanged, so that retiring this owner later
        // finds these files by the same digest prefix.
        cache.file("$owner|${captured.epoch}", item, thumbnail, ::current, result, pin, onPinned)
            .also { check(current()) }
        }
    }

    /**
     * Owns one pin on a cached file. Closing the lease is what lets the cache evict or delete that
     * file.
     */
    class Lease(val file: File, private val release: () -> Unit) : AutoCloseable {
        private val closed = AtomicBoolean()
        /**
         * compareAndSet makes release run at most once, even on repeated or concurrent close.
         */
        override fun close() { if (closed.compareAndSet(false, true)) release() }
    }

    /**
     * onPinned sets pinned inside the cache's lock. After success, the lease releases the pin when
     * it is closed; after a failure, the pin is released at once.
     */
    suspend fun lease(item: StatusItem, thumbnail: Boolean = false): Lease {
        var pinned: File? = null
        return try {
            val file = file(item, thumbnail, pin = true) { pinned = it }
            // close() launches release on the application scope and returns without waiting for
            // it.
            Lease(file) { scope.launch(Dispatchers.IO) { cache.release(file) } }
        } catch (c: Throwable) {
            // If the file was pinned before a failure, the pin is released even when cancellation
            // caused it.
            withContext(NonCancellable + Dispatchers.IO) { pinned?.let { cache.release(it) } }
            throw c
        }
    }

    /**
     * Prunes once at start and then every 15 minutes, until the application scope is cancelled.
     */
    fun startMaintenance() {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                runCatching { cache.prune() }
                // 15 × 60,000 ms is 15 minutes. Prune failures are swallowed and the loop goes on.
                delay(15 * 60_000L)
            }
        }
    }

    /**
     * Holds a lease while reading, so the file cannot be evicted or deleted mid-read. It then
     * checks the session, the owner and cancellation before decoding or reusing a bitmap. finally
     * closes the lease whether or not decoding succeeds.
     */
    suspend fun image(item: StatusItem, thumbnail: Boolean = false): ImageBitmap =
        withContext(Dispatchers.IO) {
            val owner = auth.state.value.user?.id ?: error("No owner")
            val captured = auth.captureProfileSession()
            val leased = lease(item, thumbnail)
            try {
                val file = leased.file
                auth.checkProfileSession(captured)
                check(auth.state.value.user?.id == owner)
                currentCoroutineContext().ensureActive()
                val job = currentCoroutineContext()[Job]
                // The decode is also refused once the item has expired. A null expiry never counts
                // as expired.
                decoded.imageAfterAuthorization(
                    "$owner|${captured.epoch}|${file.name}",
                    { job?.isActive == true && auth.state.value.user?.id == owner &&
                        item.expiresAt?.isAfter(Instant.now()) != false &&
                        runCatching { auth.checkProfileSession(captured) }.isSuccess },
                    file::readBytes
                )
            } finally {
                leased.close()
            }
        }
    /**
     * Clearing the active owner drops the decoded images and retires that owner's cached files.
     */
    fun retire() = ownerChanged(null)

    /**
     * Every request asks for no-store and an identity encoding. The identity encoding keeps
     * Content-Length equal to the bytes actually read, which the exact-length check below relies
     * on.
     */
    private suspend fun fetchRequest(
        path: String, item: StatusItem, snapshot: TokenSnapshot, head: Boolean,
        current: () -> Boolean
    ): StoryBytes {
        val request = Request.Builder().url("https://stories.example$path")
            .header("Cache-Control", "no-store").header("Accept-Encoding", "identity")
        // Only protected media carries the bearer credential. A snapshot without an access value
        // throws before any request is sent.
        if (item.protectedMedia) {
            val access = snapshot.access ?: error("No access credential")
            request.header("Authorization", "Bearer $access")
        }
        if (head) request.head()
        return http.newCall(request.build()).awaitStory { response ->
            check(current())
            // privateHeaders runs only for a 200 response to protected media. If it throws,
            // runCatching in awaitStory fails the fetch with that exception.
            if (item.protectedMedia && response.code == 200) StoryContract.privateHeaders(response.headers)
            val length = response.header("Content-Length")?.toLongOrNull()
            // A body must declare a length between 1 byte and 30 MiB and match it exactly.
            val body = if (head || response.code != 200) ByteArray(0) else {
                // 31_457_280 is 30 × 1024 × 1024. A missing length maps to -1 and fails.
                require((length ?: -1L) in 1..31_457_280L)
                // Reading one byte past the limit makes an oversized body fail the length check
                // instead of being silently truncated.
                val bytes = response.body.byteStream().readNBytes(31_457_281)
                require(length == bytes.size.toLong()); bytes
            }
            check(current())
            // partial is true whenever a Content-Range header is present, whatever the status.
            StoryBytes(response.code, response.header("Content-Type"), length, body,
                response.header("Content-Range") != null)
        }
    }
}
