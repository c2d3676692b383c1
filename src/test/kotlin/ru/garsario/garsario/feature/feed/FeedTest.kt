/*
 * Drives the feed, a post's comments, a new post and a report through their view models, over a
 * FeedRepository built on a ChatsServer whose routes omit the /api prefix. The families and feed
 * repositories are lazy, so they are built only in tests that use them. The uploader keeps its
 * state in a file under target named by nanoTime, so runs do not share it. Each test signs in
 * first, then waits on view-model state with timeouts and reads each request's body back with
 * nextCall. Main runs on UnconfinedMain for the test and is reset after the server closes.
 */
package ru.garsario.garsario.feature.feed

import androidx.lifecycle.SavedStateHandle
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.runtime.RuntimeApi
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.families.data.FamiliesModule
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep
import ru.garsario.garsario.feature.feed.ui.CommentsJournal
import ru.garsario.garsario.feature.feed.ui.CommentsViewModel
import ru.garsario.garsario.feature.feed.ui.CreatePostViewModel
import ru.garsario.garsario.feature.feed.ui.FeedViewModel
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import java.io.File

/** The feed tab, a post's discussion and a new post, through their view models and FeedRepository. */
class FeedTest {
    private val s = ChatsServer()
    /**
     * It starts with an empty set, and its second callback does nothing.
     */
    private val reported = ReportedContent({ emptySet() }, {})
    private val families by lazy { FamiliesRepository(FamiliesModule.provideFamiliesApi(s.retrofit), s.socket, s.scope) }
    private val repo by lazy {
        // The uploader and the repository share the server's retrofit, and the uploader's user id
        // is fixed to me, the signed-in test user.
        FeedRepository(
            s.retrofit.create(FeedApi::class.java), s.socket, s.auth, s.scope, s.disk,
            ResumableUploader(s.retrofit.create(RuntimeApi::class.java), { "me" },
                KeyValuePrefs.of(File("target/test-home/feed-${System.nanoTime()}/uploads.json")), DiagnosticBuffer()),
            s.tokens,
        )
    }

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    /**
     * extra is spliced into the JSON right after _count, so it must begin with a comma.
     */
    private fun post(id: String, author: String, extra: String = "", family: String = "f1") =
        """{"id":"$id","text":"Пост $id","author":{"id":"$author","firstName":"Анна"},"familyId":"$family",
            "_count":{"comments":1,"reactions":0}$extra}"""

    /**
     * The signed-in user moderates f1 only.
     */
    private val membership = """[{"id":"m1","role":"moderator","status":"approved","family":{"id":"f1","name":"Ивановы"}}]"""

    @Test
    fun `the feed shows my families' posts, likes one and deletes one`() = runBlocking<Unit> {
        s.route("GET /feed") { reply(200, "[${post("p1", "u2")},${post("p2", "me")},${post("p3", "u3", family = "f9")}]") }
        s.route("GET /families/mine") { reply(200, membership) }
        s.route("POST /posts/p1/react") { reply(200, """{"count":7}""") }
        s.route("DELETE /posts/p2") { reply(204, "") }
        s.signIn()
        val vm = FeedViewModel(repo, s.auth, families, ActiveFamily(), reported)
        // onShown starts the load; constructing the view model alone is not enough here.
        vm.onShown()
        val shown = withTimeout(10_000) { vm.state.first { it.loaded && it.posts.size == 3 } }
        // my own post and one of a family I moderate may be deleted, another family's may not
        assertEquals(listOf(true, true, false), withTimeout(10_000) { vm.state.first { it.posts[0].canDelete } }.posts.map { it.canDelete })
        assertEquals(listOf(false, true, false), shown.posts.map { it.mine })

        vm.toggleLike("p1")
        // The count from the reply becomes the post's reactionsCount, and myReaction becomes like.
        val liked = withTimeout(10_000) { vm.state.first { it.posts[0].post.reactionsCount == 7 } }.posts[0]
        assertEquals("like", liked.post.myReaction)
        assertEquals("""{"type":"like"}""", s.nextCall("POST /posts/p1/react").body!!.utf8())

        vm.delete("p2")
        // The 204 with an empty body still counts as a success and removes p2.
        assertEquals(listOf("p1", "p3"), withTimeout(10_000) { vm.state.first { it.posts.size == 2 } }.posts.map { it.post.id })
    }

    @Test
    fun `a discussion is read, answered, reacted on, reported and cleaned up`() = runBlocking<Unit> {
        val comment = """{"id":"k1","text":"Согласна","author":{"id":"u2","firstName":"Оля","login":"olya","isAdmin":true}}"""
        // The POST and DELETE handlers reassign this, so each later GET reflects the change.
        var comments = "[$comment]"
        s.route("GET /posts/p1") { reply(200, post("p1", "u2", ""","canComment":true""")) }
        s.route("GET /posts/p1/comments") { reply(200, comments) }
        s.route("POST /posts/p1/comments") { r ->
            comments = "[$comment,{\"id\":\"k2\",\"text\":\"Да\",\"parentId\":\"k1\",\"author\":{\"id\":\"me\"}}]"
            // The reply echoes the sent body in an extra field.
            reply(200, """{"id":"k2","text":"Да","parentId":"k1","author":{"id":"me"},"echo":${r.body!!.utf8()}}""")
        }
        s.route("POST /posts/p1/comments/k1/react") { reply(200, "{}") }
        s.route("DELETE /posts/p1/comments/k2") { comments = "[$comment]"; reply(200, "{}") }
        s.route("POST /reports") { reply(200, """{"ok":true}""") }
        s.signIn()
        // the card's unread badge: the post's one comment is new until the discussion has loaded it
        val card = Post.fromJson(xionJson.parseToJsonElement(post("p1", "u2")).jsonObject)
        // With 0 comments recorded as seen for p1 and one on the card, the badge counts 1.
        CommentsJournal.record("p1", 0)
        assertEquals(1, CommentsJournal.unreadCountFor(card))
        val vm = CommentsViewModel(SavedStateHandle(mapOf("postId" to "p1", "highlightCommentId" to "k1")), repo)
        assertEquals("k1", vm.highlightCommentId)
        // A comment id is given, and the post itself is not highlighted.
        assertFalse(vm.highlightPost)
        val loaded = withTimeout(10_000) { vm.state.first { it.initialLoadFinished } }
        assertEquals(listOf("Согласна"), loaded.comments!!.map { it.text })
        // the row's admin label and @handle come from what the author carries
        assertEquals("olya" to true, loaded.comments!!.single().author.let { it.login to it.isAdmin })
        assertTrue(vm.canComment)
        // Loading the discussion records its comments as seen, so the badge drops to 0.
        assertEquals(0, CommentsJournal.unreadCountFor(card))

        // Replying sets the parent that the send will carry as parentId.
        vm.reply(loaded.comments!!.single())
        vm.onDraft("  Да ")
        vm.send()
        // sentCount reaches 1 once the send completes and the list holds the reply.
        assertEquals(listOf("k1", "k2"), withTimeout(10_000) { vm.state.first { it.sentCount == 1 } }.comments!!.map { it.id })
        // The draft goes out trimmed, with the reply target as parentId.
        assertEquals("""{"text":"Да","parentId":"k1"}""", s.nextCall("POST /posts/p1/comments").body!!.utf8())
        assertEquals("", vm.state.value.draft)

        vm.reactComment(loaded.comments!!.single(), "like")
        assertEquals("""{"type":"like"}""", s.nextCall("POST /posts/p1/comments/k1/react").body!!.utf8())
        // a tap while the reaction still runs is ignored, so the delete is tapped until it goes out
        withTimeout(10_000) {
            // Each tap targets the last comment, the reply k2, and there is a 50 ms pause between
            // taps.
            while (s.requests.none { it.method == "DELETE" }) { vm.deleteComment(vm.state.value.comments!!.last()); delay(50) }
        }
        s.nextCall("DELETE /posts/p1/comments/k2")
        // a refresh asked for while the reaction's load still runs is dropped, so the list is loaded until it shows the delete
        withTimeout(10_000) { while (vm.state.value.comments?.size != 1) { vm.load(); delay(50) } }
        assertEquals(listOf("k1"), vm.state.value.comments!!.map { it.id })

        // the screen's report menu: a reported comment is hidden from the list at once
        val safety = SafetyRepository(s.retrofit.create(SafetyApi::class.java), s.retrofit.create(AuthApi::class.java), s.auth, reported, s.socket, s.scope)
        val report = ReportViewModel(safety, reported, s.auth)
        report.start(ReportTarget(ReportTargetType.Comment, "k1", "u2", "Оля"))
        report.submit(ReportReason.Spam, "")
        // hidden holds keys that ReportKeys builds from the target type and id.
        withTimeout(10_000) { report.hidden.first { ReportKeys.key(ReportTargetType.Comment, "k1") in it } }
        // The report names its target type in lower case.
        assertEquals("comment", xionJson.parseToJsonElement(s.nextCall("POST /reports").body!!.utf8()).jsonObject["targetType"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a post that became unavailable closes its comments`() = runBlocking<Unit> {
        s.route("GET /posts/p1") { reply(404, """{"message":"Запись удалена"}""") }
        s.signIn()
        val vm = CommentsViewModel(SavedStateHandle(mapOf("postId" to "p1")), repo)
        // A 404 on the post sets postError.
        val gone = withTimeout(10_000) { vm.state.first { it.postError } }
        // With the post gone, the comments are never loaded, commenting is off, and a send posts
        // nothing.
        assertNull(gone.comments)
        assertFalse(vm.canComment)
        vm.onDraft("x")
        vm.send()
        assertFalse(s.requests.any { it.method == "POST" })
    }

    @Test
    fun `a refused comment action shows the server's message and leaves the discussion as it was`() = runBlocking<Unit> {
        s.route("GET /posts/p1") { reply(200, post("p1", "u2")) }
        s.route("GET /posts/p1/comments") { reply(200, """[{"id":"k1","text":"Согласна","author":{"id":"u2"}}]""") }
        s.route("DELETE /posts/p1/comments/k1") { reply(403, """{"message":"Нет прав"}""") }
        s.signIn()
        val vm = CommentsViewModel(SavedStateHandle(mapOf("postId" to "p1")), repo)
        val loaded = withTimeout(10_000) { vm.state.first { it.initialLoadFinished } }
        vm.deleteComment(loaded.comments!!.single())
        // The server's message is shown after an error prefix.
        assertEquals("Ошибка: Нет прав", withTimeout(10_000) { vm.messages.first() })
        // The refused delete leaves the comment in the list.
        assertEquals(listOf("k1"), vm.state.value.comments!!.map { it.id })
    }

    @Test
    fun `a new post goes to the chosen family and appears at the top of the feed`() = runBlocking<Unit> {
        s.route("GET /families/mine") { reply(200, membership) }
        s.route("POST /posts") { r -> reply(200, post("p9", "me", ""","echo":${r.body!!.utf8()}""")) }
        s.signIn()
        // The family id in the handle preselects f1 for the new post.
        val vm = CreatePostViewModel(SavedStateHandle(mapOf("familyId" to "f1")), repo, families, PostPhotoPrep())
        assertEquals(listOf("Ивановы"), withTimeout(10_000) { vm.state.first { it.families != null } }.families!!.map { it.name })
        vm.onText("  Привет всем ")
        vm.submit()
        withTimeout(10_000) { vm.state.first { it.form.done } }
        // The text goes out trimmed, with the family from the handle and family visibility.
        assertEquals("""{"text":"Привет всем","familyId":"f1","visibility":"family"}""", s.nextCall("POST /posts").body!!.utf8())
        // The created post is at the head of the repository's list.
        assertEquals("p9", repo.state.value.posts.first().id)
    }
}
