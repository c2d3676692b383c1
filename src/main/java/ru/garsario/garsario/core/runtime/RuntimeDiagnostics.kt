/*
 * Collects diagnostic samples for the signed-in account, fetches feature flags from the runtime
 * API and uploads buffered samples. start() follows the auth user id and points the buffer at each
 * new owner. It then handles any crash marker left by windowCrash and refreshes once a minute.
 * onResumed adds a refresh that only reads flags, at most once every five seconds. All refreshes
 * share one mutex and discard results if the owner or buffer epoch changed during the request.
 */
package ru.garsario.garsario.core.runtime

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class RuntimeDiagnostics @Inject constructor(
    private val api: RuntimeApi,
    internal val buffer: DiagnosticBuffer,
    private val auth: Provider<AuthRepository>,
    @ApplicationScope private val scope: CoroutineScope,
) : SessionHooks {
    private val refreshLock = Mutex()
    internal val crashMarker = AppDirs.prefs("runtime_crash071")
    private var started = false
    private var lastResume = 0L
    /**
     * The last (uploads, diagnostics) pair that was logged. It is null until the first successful
     * fetch, so the first result is always logged.
     */
    private var lastFlags: Pair<Boolean, Boolean>? = null

    override suspend fun wipeUserData() {
        buffer.clear()
        crashMarker.edit().clear().commit()
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        cleanup.mutate {
            buffer.clear()
            crashMarker.edit().clear().commit()
        }
    }

    /**
     * Written with commit so the marker is stored at once. It is only written when an owner is set
     * and diagnostics are enabled.
     */
    fun windowCrash() {
        val owner = buffer.currentOwner() ?: return
        if (buffer.enabled) {
            runCatching {
                crashMarker.edit()
                    .putString("owner", owner)
                    .putBoolean("crash", true)
                    .commit()
            }
        }
    }

    fun start() {
        // Only the first call launches the collector, and later calls return at once.
        if (started) return
        started = true
        scope.launch {
            // collectLatest cancels the previous owner's minute loop when the user id changes, so
            // the loop only ever refreshes for the newest owner.
            auth.get().state.map { it.user?.id }.distinctUntilChanged().collectLatest { owner ->
                buffer.account(owner)
                if (owner == null) return@collectLatest
                if (crashMarker.getBoolean("crash", false)) {
                    // The refresh runs without flushing so flags are current for this owner before
                    // the crash sample is queued. The sample is added only if the marker was left
                    // by this same owner, and the marker is cleared either way.
                    val sameOwner = crashMarker.getString("owner", null) == owner
                    refresh(owner, flush = false)
                    if (sameOwner) buffer.add(DiagnosticSample("crash", 0, "network"), owner)
                    crashMarker.edit().clear().commit()
                }
                // Refresh flags and flush collected samples once a minute for the current owner.
                while (isActive) {
                    refresh(owner)
                    delay(60_000)
                }
            }
        }
    }

    @Synchronized
    fun onResumed() {
        val now = System.nanoTime()
        // The threshold is five seconds in nanoseconds. For example, with resumes at 10s and 13s,
        // only the first one launches a refresh.
        if (now - lastResume < 5_000_000_000L) return
        lastResume = now
        scope.launch {
            auth.get().state.value.user?.id?.let { refresh(it, flush = false) }
        }
    }

    private suspend fun refresh(owner: String, flush: Boolean = true) {
        refreshLock.withLock {
        // The epoch is captured before the network call so that a buffer reset during the request
        // can be detected afterwards.
        val epoch = buffer.currentEpoch()
        runCatching {
            val flags = api.features("windows", 281)
            if (auth.get().state.value.user?.id != owner || buffer.currentOwner() != owner || buffer.currentEpoch() != epoch) return@runCatching
            buffer.enabled = featureEnabled(flags, "diagnostics_v1")
            val reported = featureEnabled(flags, "resumable_upload_v1") to buffer.enabled
            if (reported != lastFlags) {
                lastFlags = reported
                Log.i("Runtime071", "Windows flags: uploads=${reported.first}, diagnostics=${reported.second}; build=281")
            }
            if (!flush) return@runCatching
            val batch = buffer.take(owner)
            if (batch.isEmpty()) return@runCatching
            api.diagnostics(buildJsonObject {
                put("platform", "windows")
                put("build", 281)
                put("samples", JsonArray(batch.map {
                    buildJsonObject {
                        put("kind", it.kind)
                        put("durationMs", it.durationMs)
                        put("outcome", it.outcome)
                    }
                }))
            })
        }.onFailure {
            if (it is CancellationException) throw it
            if (it !is Exception) throw it
            // Other exceptions turn diagnostics off, but only if the owner and epoch still match.
            // This stops a stale failure from disabling another account's buffer.
            if (buffer.currentOwner() == owner && buffer.currentEpoch() == epoch) buffer.enabled = false
        }
        }
    }
}
