/*
 * Exercises ChannelsViewModel end to end against ChatsServer's routed fake backend, with the
 * channel, feed and runtime APIs built from its Retrofit and the upload state kept in a file under
 * target. Route handlers close over local variables, so a handler can change what later reloads
 * return; this is how subscribing, renaming and deleting become visible. Each action runs as
 * taskJob, and idle joins that job before the next step. Later tests cover channel links through
 * ChannelLinkInbox, RouteCollector and RoutingUriHandler, plus ChannelRules' limits on names and
 * addresses.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.ui.platform.UriHandler
import androidx.lifecycle.SavedStateHandle
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.RecordedRequest
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.RouteCollector
import ru.garsario.garsario.app.RoutingUriHandler
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.app.shell.ContentShareRequests
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.runtime.RuntimeApi
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep
import ru.garsario.garsario.feature.safety.data.ReportedContent

/** The channel catalogue, one channel's actions and channel links, as ChannelsScreen and ChannelScreen use them. */
class ChannelsTest {
    private val s = ChatsServer()
    /**
     * nanoTime in the directory name keeps separate runs from sharing one uploads file.
     */
    private val home = File("target/test-home/channels-${System.nanoTime()}")

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    /**
     * The view model is pinned to channel ch1 through SavedStateHandle. ResumableUploader reads
     * the user id as me and keeps its state in uploads.json under the per-run home.
     */
    private fun viewModel() = ChannelsViewModel(
        s.retrofit.create(ChannelsApi::class.java), s.retrofit.create(FeedApi::class.java), PostPhotoPrep(), s.auth,
        s.socket, ReportedContent({ emptySet() }, {}), ChannelHeaders { s.auth }, SavedStateHandle(mapOf("channelId" to "ch1")),
        ResumableUploader(s.retrofit.create(RuntimeApi::class.java), { "me" }, KeyValuePrefs.of(File(home, "uploads.json")), DiagnosticBuffer()),
    )

    // The action's own job: the shown state follows the view model's a moment later, so its busy flag can't tell.
    private suspend fun idle(vm: ChannelsViewModel) = withTimeout(10_000) { vm.taskJob?.join() }

    /**
     * Parses a recorded request body as a JSON object with the app's xionJson settings.
     */
    private fun RecordedRequest.json() = xionJson.parseToJsonElement(body!!.utf8()).jsonObject

    /**
     * subscribed and name are the fields that change between reloads. _count.members of 3 surfaces
     * as the header's subscriber count.
     */
    private fun channel(subscribed: Boolean = false, name: String = "Новости") =
        """{"id":"ch1","name":"$name","slug":"news","role":"owner","subscribed":$subscribed,"_count":{"members":3}}"""

    /**
     * myReaction is added only when a reaction is given, so a missing key stands for no reaction.
     */
    private fun post(reaction: String? = null) =
        """{"id":"p1","text":"Первый","author":{"id":"me"},"channelId":"ch1"${reaction?.let { ""","myReaction":"$it"""" }.orEmpty()}}"""

    @Test
    fun `channels are listed, searched and created`() = runBlocking<Unit> {
        // Only the search query parameter decides the reply, so the plain list and the search
        // return different channels.
        s.route("GET /channels") { r ->
            reply(200, if (r.url.queryParameter("search") == "пого") """[{"id":"w1","name":"Погода"}]""" else "[${channel()}]")
        }
        s.route("POST /channels") { reply(200, """{"id":"ch2","name":"Клуб"}""") }
        s.signIn()
        val vm = viewModel()
        vm.list()
        assertEquals(listOf("Новости"), withTimeout(10_000) { vm.state.first { it.channels.isNotEmpty() && !it.busy } }.channels.map { it.name })
        vm.list("пого")
        assertEquals(listOf("w1"), withTimeout(10_000) { vm.state.first { it.channels.firstOrNull()?.id == "w1" && !it.busy } }.channels.map { it.id })
        // The search result leaves end set, so no further page is expected.
        assertTrue(vm.state.value.end)

        var created: String? = null
        // Name and description arrive padded with spaces, and the sent body holds them trimmed.
        // The callback receives the id of the created channel.
        vm.create("  Клуб ", "club", " о нас ") { created = it }
        idle(vm)
        assertEquals("ch2", created)
        // nextCall returns the request recorded for that route, so its body can be checked after
        // the action has finished.
        val body = s.nextCall("POST /channels").json()
        assertEquals("Клуб", body["name"]!!.jsonPrimitive.content)
        assertEquals("о нас", body["description"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a channel is subscribed, muted, posted to, reacted on, set up, given a bot and deleted`() = runBlocking<Unit> {
        var current = channel()
        var posts = "[${post()}]"
        // These handlers read current and posts at request time, so a handler that reassigns
        // either one changes what later reloads see.
        s.route("GET /channels/ch1") { reply(200, current) }
        s.route("GET /channels/ch1/posts") { reply(200, posts) }
        s.route("GET /channels/ch1/bots") { reply(200, """[{"id":"b1","name":"Бот"}]""") }
        s.route("POST /channels/ch1/subscribe") { current = channel(subscribed = true); reply(200, current) }
        s.route("POST /channels/ch1/mute") { reply(200, "{}") }
        s.route("POST /chats/upload") { reply(200, """{"url":"/media/clip.mp4","thumbUrl":"/media/clip.jpg"}""") }
        s.route("POST /channels/ch1/posts") { reply(200, post()) }
        s.route("POST /posts/p1/react") { reply(200, post("fire")) }
        s.route("DELETE /posts/p1/react") { reply(200, post()) }
        s.route("DELETE /posts/p1") { posts = "[]"; reply(200, "{}") }
        s.route("PATCH /channels/ch1") { current = channel(subscribed = true, name = "Вести"); reply(200, current) }
        s.route("POST /channels/ch1/bots") { reply(200, """{"id":"b2","token":"tok"}""") }
        s.route("DELETE /channels/ch1") { reply(200, "{}") }
        s.signIn()
        val vm = viewModel()
        vm.open("ch1")
        // open loads the header, posts and bots. The wait lasts until posts have arrived and busy
        // has cleared.
        val opened = withTimeout(10_000) { vm.state.first { it.posts.isNotEmpty() && !it.busy } }
        assertEquals(3, opened.header?.subscribers)
        assertEquals(1, opened.bots.size)

        vm.subscription("ch1")
        // The subscribe reply sets subscribed, and the state's channel follows it.
        assertTrue(withTimeout(10_000) { vm.state.first { it.channel?.subscribed == true } }.channel!!.subscribed)
        idle(vm)
        vm.toggleMute("ch1")
        assertTrue(withTimeout(10_000) { vm.state.first { it.channel?.muted == true } }.channel!!.muted)
        // Mute sends the new value alone as its body, and the channel's muted flips to true.
        assertEquals("""{"muted":true}""", s.nextCall("POST /channels/ch1/mute").body!!.utf8())
        idle(vm)

        // 64 zero bytes in a file named .mp4 are posted as a single media entry of kind video,
        // with the thumbUrl taken from the upload reply.
        val clip = File(home, "clip.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(64)) }
        var published = false
        // The text is sent trimmed, and the callback fires once the post succeeds.
        vm.publish("ch1", " Видео ", listOf(clip)) { published = true }
        idle(vm)
        assertTrue(published)
        val media = s.nextCall("POST /channels/ch1/posts").json()
        assertEquals("Видео", media["text"]!!.jsonPrimitive.content)
        val video = media["media"]!!.jsonArray.single().jsonObject
        assertEquals("video", video["kind"]!!.jsonPrimitive.content)
        assertEquals("/media/clip.jpg", video["thumbUrl"]!!.jsonPrimitive.content)

        // ReactAction is invoked like a function with the reaction type. The first tap posts that
        // type, and the server's reply sets myReaction.
        ReactAction(vm, "ch1", vm.state.value.posts.single())("fire")
        assertEquals("fire", withTimeout(10_000) { vm.state.first { it.posts.single().myReaction != null } }.posts.single().myReaction)
        assertEquals("""{"type":"fire"}""", s.nextCall("POST /posts/p1/react").body!!.utf8())
        idle(vm)
        // Tapping one's own reaction again takes it back.
        ReactAction(vm, "ch1", vm.state.value.posts.single())("fire")
        withTimeout(10_000) { vm.state.first { it.posts.single().myReaction == null } }
        s.nextCall("DELETE /posts/p1/react")
        idle(vm)
        // The delete handler empties posts, so the reload after deleting finds none.
        vm.deletePost("ch1", "p1")
        withTimeout(10_000) { vm.state.first { it.posts.isEmpty() && !it.busy } }

        var saved = false
        // The name is sent trimmed. comments = false reaches the PATCH body as commentsEnabled
        // false, and the renamed header shows after the reply.
        vm.settings("ch1", " Вести ", "", comments = false, likes = true) { saved = true }
        idle(vm)
        assertTrue(saved)
        withTimeout(10_000) { vm.state.first { it.header?.name == "Вести" } }
        assertEquals("false", s.nextCall("PATCH /channels/ch1").json()["commentsEnabled"]!!.jsonPrimitive.content)

        vm.bot("ch1", " Бот ")
        // The bot token from the reply stays in state until clearToken is called.
        assertEquals("tok", withTimeout(10_000) { vm.state.first { it.newToken != null && !it.busy } }.newToken)
        vm.clearToken()

        var gone = false
        vm.deleteChannel("ch1") { gone = true }
        idle(vm)
        assertTrue(gone)
        // After deleteChannel the callback runs and the channel leaves the state.
        withTimeout(10_000) { vm.state.first { it.channel == null } }
    }

    @Test
    fun `a failed action shows its error and a 404 drops the channel`() = runBlocking<Unit> {
        s.route("GET /channels/ch1") { reply(404, """{"message":"Канал не найден"}""") }
        s.signIn()
        val vm = viewModel()
        vm.open("ch1")
        // The error shown is the HTTP status text, not the message in the body, and a missing
        // channel leaves no header.
        assertEquals("HTTP 404 Client Error", withTimeout(10_000) { vm.state.first { it.error != null && !it.busy } }.error)
        assertNull(vm.state.value.header)
        // more than ten files fail before any upload
        vm.publish("ch1", "x", List(11) { File("f$it.mp4") }) {}
        assertEquals("Можно прикрепить не больше 10 файлов", withTimeout(10_000) { vm.state.first { it.error?.startsWith("Можно") == true } }.error)
    }

    @Test
    fun `channel links open after log-in from the command line, a second launch or a click, and post links are forwarded`() = runBlocking<Unit> {
        Xion.graph = DaggerAppGraph.create()
        val nav = Xion.graph.navRequests()
        // Main and SingleInstance hand command-line links to the inbox; DesktopRoot opens them once signed in.
        assertTrue(ChannelLinkInbox.offer("heon://channel/ch1"))
        assertFalse(ChannelLinkInbox.offer("https://other.example/api/channels/link/ch1"))
        // Emitting the pending link through RouteCollector produces a ChannelRoute on the graph's
        // nav requests and empties the inbox.
        RouteCollector().emit(ChannelLinkInbox.pending.value)
        assertEquals(ChannelRoute("ch1"), nav.ownedRequests.first().route)
        assertNull(ChannelLinkInbox.pending.value)

        // A post link from the forward menu carries the channel's name and opens the discussion on click.
        val link = ChannelLinks.postUrl("ch1", "p1")
        // Forwarding a post link shares the channel's name and the link on two lines.
        ForwardLinkAction(Unit, HeonChannel.parse(xionJson.parseToJsonElement(channel()).jsonObject), link)()
        assertEquals("Новости\n$link", ContentShareRequests.request.value?.text)
        val ordinary = mutableListOf<String>()
        // Links the router does not take fall through to the wrapped handler, which records them
        // in ordinary.
        val handler = RoutingUriHandler(object : UriHandler { override fun openUri(uri: String) { ordinary += uri } })
        // A post link that carries a comment id opens the comments with that comment highlighted.
        // Without a comment id, the post itself is highlighted.
        handler.openUri(ChannelLinks.postUrl("ch1", "p1", "k2"))
        assertEquals(CommentsRoute("p1", highlightCommentId = "k2"), nav.ownedRequests.first().route)
        handler.openUri(link)
        assertEquals(CommentsRoute("p1", highlightPost = true), nav.ownedRequests.first().route)
        // A link that repeats the post parameter is not routed and ends up with the plain handler.
        handler.openUri("https://app.example/api/channels/link/ch1?post=p1&post=p2")
        assertEquals(listOf("https://app.example/api/channels/link/ch1?post=p1&post=p2"), ordinary)
    }

    @Test
    fun `a new channel needs a name of up to 100 characters and a 4 to 40 character address`() {
        // Names are trimmed and may be at most 100 characters long. Addresses must be 4 to 40
        // characters long and start with a lowercase letter; digits and underscores are allowed
        // after it. Addresses of 3 or 41 characters, a leading digit or a capital letter all fail.
        assertTrue(ChannelRules.canCreate(" Вести ", "news_2"))
        assertTrue(ChannelRules.canCreate("Вести", "n" + "e".repeat(39)))
        assertFalse(ChannelRules.canCreate("  ", "news"))
        assertFalse(ChannelRules.canCreate("x".repeat(101), "news"))
        assertFalse(ChannelRules.canCreate("Вести", "new"))
        assertFalse(ChannelRules.canCreate("Вести", "n" + "e".repeat(40)))
        assertFalse(ChannelRules.canCreate("Вести", "2news"))
        assertFalse(ChannelRules.canCreate("Вести", "News"))
    }
}
