/*
 * Reports this app's version to the backend for the signed-in user, driven by the latest
 * combination of user id and foreground state. Each new user id is reported at once, then again at
 * most every fifteen minutes, rechecked each minute while the app is in the foreground. Signing
 * out stops reporting, and start must be called before anything is sent. Request failures are
 * swallowed.
 */
package ru.garsario.garsario.core.update

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.feature.auth.data.AuthRepository

@Singleton
class ClientVersionReporter @Inject constructor(
    private val auth: AuthRepository,
    private val visibility: AppVisibility,
    private val tokens: TokenStorage,
    @Named("bare") private val http: OkHttpClient,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /**
     * Makes start a no-op after the first call, so only one collector is launched.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        scope.launch {
            var reportedUserId: String? = null
            // Long.MIN_VALUE marks "never attempted", which makes the next check send immediately.
            var lastAttemptNanos = Long.MIN_VALUE

            // collectLatest cancels the running loop and its delay whenever the user or foreground
            // state changes.
            combine(auth.state, visibility.foreground) { state, foreground ->
                state.user?.id to foreground
            }.collectLatest { (userId, foreground) ->
                if (userId != reportedUserId) {
                    reportedUserId = userId
                    lastAttemptNanos = Long.MIN_VALUE
                }
                if (userId == null) return@collectLatest

                // While in the foreground, check once a minute whether a new report is due.
                while (true) {
                    val now = System.nanoTime()
                    if (
                        lastAttemptNanos == Long.MIN_VALUE ||
                        now - lastAttemptNanos >= INTERVAL_NS
                    ) {
                        // Stamped before sending, so a failed request still waits a full interval.
                        lastAttemptNanos = now
                        // Without a token, nothing is sent until the next emission.
                        val token = tokens.accessToken() ?: return@collectLatest
                        withContext(Dispatchers.IO) {
                            // Skips the request if the user or token changed while switching
                            // threads.
                            if (auth.state.value.user?.id == userId && tokens.accessToken() == token) {
                                // Network errors are discarded and the response is closed unread.
                                runCatching {
                                    http.newCall(
                                        Request.Builder()
                                            .url("https://app-backend.example/api/app/client-version")
                                            .header("Authorization", "Bearer $token")
                                            .post(payload().toRequestBody("application/json".toMediaType()))
                                            .build(),
                                    ).execute().close()
                                }
                            }
                        }
                    }
                    // In the background, the loop makes one check and then stops.
                    if (!foreground) break
                    delay(60_000L)
                }
            }
        }
    }

    companion object {
        /**
         * Fifteen minutes in nanoseconds, i.e. 900,000,000,000.
         */
        const val INTERVAL_NS = 15L * 60L * 1_000_000_000L

        fun payload() = buildJsonObject {
            put("platform", "windows")
            put("versionName", "1.12.0")
            put("versionCode", 281)
            put("channel", "site")
        }.toString()
    }
}
