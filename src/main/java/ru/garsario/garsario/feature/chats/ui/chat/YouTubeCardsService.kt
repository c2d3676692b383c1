/*
 * Single app-wide entry point for link cards. It builds the card cache on first use, opens a cache
 * session per owner and epoch, and requests cards only while the caller's view, the signed-in user
 * and the captured session all still hold. The newest session is remembered so accountEnded() can
 * clear it after sign-out. cleanup() discards a profile directory once the given host reports its
 * native side closed.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.ui.media.youtube.FileYouTubeCardStorage
import ru.garsario.garsario.feature.chats.ui.media.youtube.OfficialYouTubeOEmbed
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCardCache
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCardSession
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCardSnapshot
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeVideo
import ru.garsario.garsario.ui.platform.youtube113.WebView2YouTube

@Singleton
internal class YouTubeCardsService @Inject constructor(private val auth: AuthRepository, @ApplicationScope private val scope: CoroutineScope) {
    /**
     * Being lazy leaves the storage directory untouched until a card is requested; accountEnded()
     * checks isInitialized() to skip the work when that never happened.
     */
    private val cached = lazy { YouTubeCardCache(OfficialYouTubeOEmbed(), FileYouTubeCardStorage(AppDirs.cacheDir.resolve("youtube-cards113").toPath()), scope) }

    private val cache: YouTubeCardCache
        get() = cached.value

    @Volatile
    private var session: YouTubeCardSession? = null

    /**
     * Returns null if the call stops being current before the session is set; after that, the
     * cache's request decides the result and receives the same check to re-run.
     */
    internal suspend fun card(ownerId: String, captured: AccountEnd, video: YouTubeVideo, visible: () -> Boolean): YouTubeCardSnapshot? = withContext(Dispatchers.IO) {
        // A call stays current only while visible, while the signed-in user is still ownerId, and
        // while the captured profile session checks out; a throwing check counts as not current.
        fun current(): Boolean = visible() && auth.state.value.user?.id == ownerId && runCatching { auth.checkProfileSession(captured) }.isSuccess
        if (!current()) return@withContext null
        val activated = cache.activate(ownerId, captured.epoch, ::current)
        // activate suspends, so the account may have changed meanwhile; recheck before publishing
        // the session.
        if (!current()) return@withContext null
        // Written on the IO dispatcher and read by accountEnded(); @Volatile makes the newest
        // value visible there.
        session = activated
        cache.request(activated, video, ::current)
    }

    internal suspend fun accountEnded() {
        // Avoids building the cache and its storage only to clear it.
        if (!cached.isInitialized()) return
        val ended = session ?: return
        // Clears only when the status is Unauthenticated; under any other status nothing is
        // removed and the session stays remembered.
        if (auth.state.value.status == AuthStatus.Unauthenticated) cache.clear(ended)
    }

    // Polls up to 100 times for the native host to close, then discards the profile until it is gone.
    internal fun cleanup(host: WebView2YouTube.Host, profile: File) {
        scope.launch(Dispatchers.IO) {
            // 100 attempts at 100 ms each give up after about ten seconds, leaving the profile if
            // it still exists.
            repeat(100) {
                if (host.state.nativeClosed) {
                    // A failed discard is swallowed; the exists() check decides whether to stop or
                    // try again on the next tick.
                    runCatching { YouTubeRuntime.discardProfile(profile) }
                    if (!profile.exists()) return@launch
                }
                delay(100)
            }
        }
    }
}
