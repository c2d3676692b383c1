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
import ru.garsario.garsario.feature.chats.ui.media.youtube.FileYouTubeCardStorage113
import ru.garsario.garsario.feature.chats.ui.media.youtube.OfficialYouTubeOEmbed113
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCardCache113
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCardSession113
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCardSnapshot113
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeVideo113
import ru.garsario.garsario.ui.platform.youtube113.WebView2YouTube113

@Singleton
internal class YouTubeCardsService113 @Inject constructor(private val auth: AuthRepository, @ApplicationScope private val scope: CoroutineScope) {
    private val cached = lazy { YouTubeCardCache113(OfficialYouTubeOEmbed113(), FileYouTubeCardStorage113(AppDirs.cacheDir.resolve("youtube-cards113").toPath()), scope) }

    private val cache: YouTubeCardCache113
        get() = cached.value

    @Volatile
    private var session: YouTubeCardSession113? = null

    internal suspend fun card(ownerId: String, captured: AccountEnd, video: YouTubeVideo113, visible: () -> Boolean): YouTubeCardSnapshot113? = withContext(Dispatchers.IO) {
        // A call stays current only while visible, while the signed-in user is still ownerId, and
        // while the captured profile session checks out; a throwing check counts as not current.
        fun current(): Boolean = visible() && auth.state.value.user?.id == ownerId && runCatching { auth.checkProfileSession(captured) }.isSuccess
        if (!current()) return@withContext null
        val activated = cache.activate(ownerId, captured.epoch, ::current)
        // activate suspends, so the account may have changed meanwhile; recheck before publishing
        // the session.
        if (!current()) return@withContext null
        session = activated
        cache.request(activated, video, ::current)
    }

    internal suspend fun accountEnded() {
        // Avoids building the cache and its storage only to clear it.
        if (!cached.isInitialized()) return
        val ended = session ?: return
        if (auth.state.value.status == AuthStatus.Unauthenticated) cache.clear(ended)
    }

    // Polls up to 100 times for the native host to close, then discards the profile until it is gone.
    internal fun cleanup(host: WebView2YouTube113.Host, profile: File) {
        scope.launch(Dispatchers.IO) {
            // 100 attempts at 100 ms each give up after about ten seconds, leaving the profile if
            // it still exists.
            repeat(100) {
                if (host.state.nativeClosed) {
                    runCatching { YouTubeRuntime113.discardProfile(profile) }
                    if (!profile.exists()) return@launch
                }
                delay(100)
            }
        }
    }
}
