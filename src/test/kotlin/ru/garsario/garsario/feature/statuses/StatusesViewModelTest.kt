/*
 * Exercises StatusesViewModel wired with the same collaborators as the app graph, all pointed at
 * one ChatsServer: the statuses repository, settings, a local DataStore, chats, outbox, media,
 * socket, reported content, contact names and home tabs. open() routes the feed, signs in and
 * builds the view model, so the first feed load finds the stories. Each test then routes the
 * actions it performs, polls flows with await and checks the requests with s.next, parsing bodies
 * with the app's own JSON instance. Main is unconfined for each test, and the ViewModelStore is
 * cleared before the server closes so view-model work stops first.
 */
package ru.garsario.garsario.feature.statuses

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.ViewModelStore
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.RecordedRequest
import okio.Path.Companion.toOkioPath
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.contacts.data.PhoneBook
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.statuses.data.StatusesApi
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.media.StatusMedia
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor
import ru.garsario.garsario.feature.statuses.ui.CommentsEvent
import ru.garsario.garsario.feature.statuses.ui.StatusesBusy
import ru.garsario.garsario.feature.statuses.ui.StatusesEvent
import ru.garsario.garsario.feature.statuses.ui.StatusesViewModel
import ru.garsario.garsario.feature.statuses.ui.reportTarget
import ru.garsario.garsario.feature.statuses.ui.saveEditedPhoto
import ru.garsario.garsario.feature.statuses.ui.statusAuthors
import ru.garsario.garsario.feature.users.data.UsersApi

/** The statuses tab through its view model, wired as the app graph wires it, against a server on loopback. */
@OptIn(ExperimentalCoroutinesApi::class)
class StatusesViewModelTest {
    private val s = ChatsServer()
    private val store = ViewModelStore()
    /**
     * One in-memory set shared by the statuses view model and the report test's ReportViewModel,
     * so a story reported through one is hidden by the other.
     */
    private val reported = ReportedContent(load = { emptySet() }, save = {})
    /**
     * Created once per instance on the server's Retrofit client and reused by every view model
     * this class builds.
     */
    private val repo = StatusesRepository(s.retrofit.create(StatusesApi::class.java))
    /**
     * The same media helper goes to the view model and to the video compressor.
     */
    private val media = StatusMedia()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        store.clear(); s.close(); Dispatchers.resetMain()
    }

    /**
     * Builds a story JSON with a fixed day and the given time; author "me" gets a different first
     * name, and extra is spliced in as more fields.
     */
    private fun story(id: String, author: String, at: String, kind: String = "photo", extra: String = "") =
        """{"id":"$id","kind":"$kind","videoUrl":"/uploads/$id.jpg","createdAt":"2026-03-01T$at:00Z",
           "author":{"id":"$author","firstName":"${if (author == "me") "Я" else "Олег"}"}$extra}"""

    /**
     * Two stories by u2 at 10:00 and 11:00 and one of mine at 09:00 flagged as mine.
     */
    private val feed = listOf(story("a1", "u2", "10:00"), story("a2", "u2", "11:00"), story("m1", "me", "09:00", extra = ""","mine":true"""))

    /**
     * The feed route must be in place before the view model exists, because its first load starts
     * at construction. Each call also gets its own DataStore file.
     */
    private fun open(items: List<String> = feed): StatusesViewModel {
        s.route("GET /statuses/stories") { reply(200, """{"items":[${items.joinToString(",")}]}""") }
        runBlocking { s.signIn() }
        val file = Files.createTempDirectory("statuses").resolve("xion_settings.preferences_pb").toFile()
        val local = LocalSettings(s.scope, PreferenceDataStoreFactory.createWithPath(scope = s.scope) { file.toOkioPath() })
        val names = ContactNames(PhoneBook(), s.retrofit.create(UsersApi::class.java), s.disk,
            PhoneContactAliases({ null }, { error("off") }, { null }, { _, _ -> }, { false }))
        return StatusesViewModel(
            repo, s.auth, AppSettingsRepository(s.retrofit.create(SettingsApi::class.java), s.scope), local, s.chats, s.outbox(),
            media, StatusVideoCompressor(media), s.socket, reported, AppVisibility(), names, HomeTabs(),
        ).also { store.put("statuses", it) }
    }

    private fun <T> await(flow: Flow<T>, until: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { flow.first(until) } }

    /**
     * Waits for a toast with this text; an event that is not a Toast fails the cast inside the
     * predicate and so fails the test.
     */
    private fun StatusesViewModel.expectToast(text: String) = await(events) { (it as StatusesEvent.Toast).text == text }

    /**
     * Parses a recorded request's body as a JSON object; a request with no body fails on the !!.
     */
    private fun RecordedRequest.json(): JsonObject = xionJson.parseToJsonElement(body!!.utf8()).jsonObject

    /**
     * Routes a full publish: protected media is supported, the contacts source is available, every
     * upload answers /uploads/new.bin, and creation answers with the given item.
     */
    private fun publishRoutes(item: String) {
        s.route("GET /statuses/stories/capabilities") { reply(200, """{"schemaVersion":1,"protectedMedia":true}""") }
        s.route("GET /statuses/stories/contacts/source") {
            reply(200, """{"schemaVersion":1,"selected":true,"available":true,"complete":true,"validUntil":"2999-01-01T00:00:00Z"}""")
        }
        s.route("POST /statuses/stories/upload") { reply(200, """{"url":"/uploads/new.bin"}""") }
        s.route("POST /statuses/stories") { reply(200, """{"schemaVersion":1,"protectedMedia":true,"item":$item}""") }
    }

    @Test
    fun `authors' stories open in the pager at the first unseen one, in the grid, and the next author follows`() {
        val vm = open()
        s.route("GET /statuses/stories/by/u2") { reply(200, """{"items":[${feed[0]},${feed[1]}]}""") }
        s.route("GET /statuses/stories/by/me") { reply(200, """{"items":[${feed[2]}]}""") }
        s.route("POST /statuses/stories/a1/view") { reply(200, "{}") }
        val items = await(vm.feed) { it.items.size == 3 }.items
        // Groups the feed by author; u2 comes before me.
        val authors = statusAuthors(items)
        assertEquals(listOf("u2", "me"), authors.map { it.key })

        // Marking a1 viewed posts to its view path and adds it to seenIds.
        vm.markViewed(items.first { it.id == "a1" })
        assertEquals("POST", s.next("/statuses/stories/a1/view").method)
        await(vm.seenIds) { "a1" in it }
        // Because a1 is already seen, the pager opens on page 1 at a2, the first unseen story; the
        // default refresh then fetches u2's stories.
        vm.openAuthor(authors[0])
        assertEquals(listOf("a1", "a2"), vm.viewerItems.value.map { it.id })
        assertEquals(1, vm.ui.value.page)
        s.next("/statuses/stories/by/u2")
        await(vm.viewerLoading) { !it }

        vm.toggleGrid()
        assertTrue(vm.ui.value.grid)
        // Feed index 0 leaves the grid and focuses a1.
        vm.openFeedAt(0)
        assertFalse(vm.ui.value.grid)
        assertEquals("a1", vm.ui.value.focusId)

        // Moving on switches the pager to the next author's group, m1; once page 0 of that last
        // group has settled there is nowhere further to go.
        assertTrue(vm.nextStoryAuthor())
        assertEquals(listOf("m1"), vm.viewerItems.value.map { it.id })
        vm.onPageSettled(0)
        assertFalse(vm.nextStoryAuthor())
    }

    @Test
    fun `deleting the last story of an author's group keeps the pager on the group, so the next author follows`() {
        val vm = open()
        s.route("DELETE /statuses/stories/a2") { reply(200, "{}") }
        // With refresh = false no author request is made; the pager opens u2's group and settles
        // on page 1, at a2.
        vm.openAuthor(statusAuthors(await(vm.feed) { it.items.size == 3 }.items)[0], refresh = false)
        vm.onPageSettled(1)
        // Deleting the group's last page pulls the page back to 0 within the same group, so the
        // next author is still me.
        vm.delete(vm.viewerItems.value[1])
        await(vm.ui) { it.page == 0 }
        assertTrue(vm.nextStoryAuthor())
        assertEquals(listOf("m1"), vm.viewerItems.value.map { it.id })
    }

    @Test
    fun `a like, a comment and a delete reach the server and the story, and a report hides it`() {
        val vm = open()
        s.route("POST /statuses/stories/a1/like") { reply(200, """{"liked":true,"likes":4}""") }
        s.route("GET /statuses/stories/a1/comments") { reply(200, "[]") }
        s.route("POST /statuses/stories/a1/comments") { reply(200, """{"id":"c1","text":"Класс","authorId":"me"}""") }
        s.route("DELETE /statuses/stories/comments/c1") { reply(200, "{}") }
        s.route("DELETE /statuses/stories/m1") { reply(200, "{}") }
        s.route("POST /reports") { reply(200, "{}") }
        // The report flow also requests the user's blocks, which answers with an empty list.
        s.route("GET /users/me/blocks") { reply(200, "[]") }
        val items = await(vm.feed) { it.items.size == 3 }.items
        val a1 = items.first { it.id == "a1" }

        // The server's answer replaces the card's counters: 4 likes, liked by me.
        vm.toggleLike(a1)
        val liked = await(vm.feed) { f -> f.items.first { it.id == "a1" }.likes == 4 }.items.first { it.id == "a1" }
        assertTrue(liked.likedByMe)

        vm.openComments(liked)
        await(vm.ui) { it.comments?.loading == false }
        // The comment is trimmed before sending; the list GET precedes the POST, and the card's
        // counter rises to 1.
        vm.sendComment("  Класс  ")
        assertEquals(CommentsEvent.Sent, await(vm.commentEvents) { true })
        assertEquals("GET", s.next("/statuses/stories/a1/comments").method)
        assertEquals("""{"text":"Класс"}""", s.next("/statuses/stories/a1/comments").body?.utf8())
        await(vm.feed) { f -> f.items.first { it.id == "a1" }.comments == 1 }
        val comment = vm.ui.value.comments!!.items.single()
        // The comment just sent is authored by the signed-in user, so it may be deleted.
        assertTrue(vm.canDeleteComment(comment))
        vm.removeComment(comment)
        await(vm.ui) { it.comments?.items?.isEmpty() == true }
        // the card's counter follows the list a moment later
        await(vm.feed) { f -> f.items.first { it.id == "a1" }.comments == 0 }
        vm.closeComments()

        val mine = items.first { it.id == "m1" }
        // a1 belongs to u2, so it can't be deleted; m1 is mine.
        assertFalse(vm.canDelete(a1))
        vm.delete(mine)
        await(vm.feed) { f -> f.items.none { it.id == "m1" } }
        assertEquals("DELETE", s.next("/statuses/stories/m1").method)

        // This safety repository shares the reported set with the view model, so the report takes
        // a1 out of the feed; m1 is already gone, which leaves only a2.
        val safety = SafetyRepository(s.retrofit.create(SafetyApi::class.java), s.retrofit.create(AuthApi::class.java), s.auth, reported, s.socket, s.scope)
        val report = ReportViewModel(safety, reported, s.auth).also { store.put("report", it) }
        report.start(reportTarget(a1))
        report.submit(ReportReason.Nudity, "")
        assertEquals(listOf("a2"), await(vm.feed) { f -> f.items.none { it.id == "a1" } }.items.map { it.id })
        // The report is sent as a status target with the story's id.
        val sent = s.next("/reports").json()
        assertEquals("status", sent["targetType"]!!.jsonPrimitive.content)
        assertEquals("a1", sent["targetId"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a story is shared to a chat as an attachment with its caption, a protected one is not`() {
        // a1 carries a caption; p1 is protected and its media path is moved under its own id.
        val vm = open(listOf(story("a1", "u2", "10:00", extra = ""","caption":"Закат""""), story("p1", "u2", "11:00", extra = ""","protectedMedia":true""").replace("/uploads/p1.jpg", "/api/statuses/stories/media/p1/original")))
        s.route("GET /chats") { reply(200, """[{"id":"c1","type":"direct","title":"Анна","peerId":"u1"},{"id":"sys","type":"system","title":"HEON","systemKey":"suggestions"}]""") }
        // The reply echoes the clientId that the request carried, so it refers to the message that
        // was sent.
        s.route("POST /chats/c1/messages") { r ->
            val clientId = Regex("\"clientId\":\"([^\"]+)\"").find(r.body!!.utf8())!!.groupValues[1]
            reply(200, """{"id":"m9","chatId":"c1","senderId":"me","clientId":"$clientId","createdAt":"2026-03-01T12:00:00.000Z"}""")
        }
        val items = await(vm.feed) { it.items.size == 2 }.items

        // A protected story is refused with a toast and no share sheet opens.
        vm.requestShare(items.first { it.id == "p1" })
        vm.expectToast("Эту историю нельзя скопировать в чат: доступ защищён")

        vm.requestShare(items.first { it.id == "a1" })
        val share = await(vm.ui) { it.share != null }.share!!
        assertEquals(listOf("c1"), share.chats.map { it.id })
        // Sharing closes the sheet at once; the toast names the chat by its title, and the message
        // body carries the media path, the caption and the image type.
        vm.share(share.item, share.chats.single())
        assertNull(vm.ui.value.share)
        vm.expectToast("Отправлено: Анна")
        val body = s.next("/chats/c1/messages").body!!.utf8()
        assertTrue("/uploads/a1.jpg" in body && "Закат" in body && "\"image\"" in body, body)
    }

    @Test
    fun `a photo from the chat area's editor is published with its caption to contacts`() {
        val vm = open()
        publishRoutes(story("n1", "me", "12:00", extra = ""","mine":true""").replace("/uploads/n1.jpg", "/uploads/new.bin"))
        await(vm.feed) { it.items.size == 3 }
        // A 64×48 PNG on disk serves as the edited photo; its caption comes from the EditorPhoto.
        val source = File.createTempFile("sunset", ".png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        val photo = EditorPhoto(1L, source, caption = "Закат")
        val session = PhotoEditorSession().apply { add(listOf(photo)) }
        val editor = mutableStateOf<PhotoEditorSession?>(session)
        val busy = mutableStateOf(true)

        // On success the editor is cleared and busy is turned off.
        runBlocking { saveEditedPhoto(SnackbarHostState(), vm, photo, vm.captureStoryOwner()!!, session, editor, busy) }
        assertNull(editor.value)
        assertFalse(busy.value)
        vm.expectToast("Фото опубликовано")
        // The upload is sent as image/jpeg even though the source file is a PNG.
        assertTrue("image/jpeg" in s.next("/statuses/stories/upload").body!!.utf8())
        val created = s.next("/statuses/stories", "POST").json()
        assertEquals("photo", created["kind"]!!.jsonPrimitive.content)
        assertEquals("Закат", created["caption"]!!.jsonPrimitive.content)
        // With no audience set, the story goes to contacts.
        assertEquals("contacts", created["audience"]!!.jsonPrimitive.content)
        assertEquals("n1", vm.feed.value.items.first().id)
        // The new story becomes the first feed item and the page the pager is on, and the caption
        // prompt is cleared.
        assertEquals("n1", vm.viewerItems.value[vm.ui.value.page].id)
        assertNull(vm.ui.value.captionForPhoto)
    }

    @Test
    fun `a video is published with the caption typed for it to the public audience`() {
        val vm = open()
        publishRoutes(story("v1", "me", "12:00", kind = "video", extra = ""","mine":true""").replace("/uploads/v1.jpg", "/uploads/new.bin"))
        await(vm.feed) { it.items.size == 3 }
        // Choosing the public audience here is what makes the created story public.
        vm.setStoryAudience(true)
        // 2048 bytes in an .mp4 file stand in for a clip.
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }

        vm.onPicked(listOf(clip))
        // the draft is offered for a caption just before the screen stops being busy, and a caption given while busy is dropped
        assertEquals(false, await(vm.ui) { it.captionForPhoto != null && it.busy == StatusesBusy.Idle }.captionForPhoto)
        vm.onCaption("Море")
        vm.expectToast("Ролик опубликован")
        val created = s.next("/statuses/stories", "POST").json()
        assertEquals("video", created["kind"]!!.jsonPrimitive.content)
        assertEquals("Море", created["caption"]!!.jsonPrimitive.content)
        assertEquals("public", created["audience"]!!.jsonPrimitive.content)
        assertTrue(clip.exists(), "the picked file is the user's own and stays")
    }

    @Test
    fun `a failed feed, a refused comment, an unplayable video and an unconfirmed publication are told apart`() {
        // The test starts with an empty feed, so the first load finishes quickly.
        val vm = open(emptyList())
        // the first load ends before the server fails, so its late answer can't clear the error
        await(vm.feed) { !it.loading }
        // A 503 with a message shows the failure prefix followed by the server's text.
        s.route("GET /statuses/stories") { reply(503, """{"message":"Сервер недоступен"}""") }
        vm.refresh()
        assertEquals("Не удалось загрузить: Сервер недоступен", await(vm.feed) { it.error != null }.error)

        s.route("GET /statuses/stories") { reply(200, """{"items":[${feed[0]}]}""") }
        vm.refresh()
        val a1 = await(vm.feed) { it.items.size == 1 }.items.single()
        s.route("GET /statuses/stories/a1/comments") { reply(200, """[{"id":"c2","text":"чужой","author":{"id":"u2"}}]""") }
        // The comment belongs to u2, so the view model says it can't be deleted, and deleting it
        // anyway meets a 403 that becomes a comments message.
        s.route("DELETE /statuses/stories/comments/c2") { reply(403, "{}") }
        vm.openComments(a1)
        val other = await(vm.ui) { it.comments?.items?.isNotEmpty() == true }.comments!!.items.single()
        assertFalse(vm.canDeleteComment(other))
        vm.removeComment(other)
        assertEquals(CommentsEvent.Message("Удалить может только автор комментария"), await(vm.commentEvents) { true })
        vm.closeComments()

        // A .mov clip can't be prepared, so publishing ends with a message pointing at MP4.
        val mov = File.createTempFile("clip", ".mov").apply { writeBytes(ByteArray(2048)) }
        publishRoutes("{}")
        vm.onPicked(listOf(mov))
        await(vm.ui) { it.captionForPhoto == false && it.busy == StatusesBusy.Idle }
        vm.onCaption("")
        assertEquals(
            "Не удалось подготовить ролик. Выберите видео в формате MP4.",
            await(vm.ui) { it.publicationError != null && it.busy == StatusesBusy.Idle }.publicationError,
        )
        vm.onCaption(null)

        // The creation answer is a 502, so the upload succeeds but publication is not confirmed.
        s.route("POST /statuses/stories") { reply(502, "{}") }
        val mp4 = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(2048)) }
        vm.onPicked(listOf(mp4))
        // Waits for the new draft with the earlier error gone before giving it a caption.
        await(vm.ui) { it.captionForPhoto == false && it.publicationError == null && it.busy == StatusesBusy.Idle }
        vm.onCaption("")
        assertEquals(
            "Сервер не подтвердил публикацию. Проверьте ленту перед повторной отправкой.",
            await(vm.ui) { it.publicationError != null }.publicationError,
        )
        assertEquals(false, vm.ui.value.captionForPhoto, "the draft stays for another try")

        // A text file is neither photo nor video, so it is refused with a toast.
        vm.onPicked(listOf(File.createTempFile("notes", ".txt")))
        vm.expectToast("Выберите фото или видео")
    }
}
