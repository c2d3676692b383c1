/*
 * Drives ContentShareViewModel against a fake chats server. Each test first stubs the chat list,
 * signs in and waits for the chats. It then stubs message posting so every body is recorded, sends
 * through the view model and inspects what the server got. ContentShareRequests is a global the
 * tests set and the teardown clears. An unconfined Main runs view-model coroutines inline on the
 * calling thread.
 */
package ru.garsario.garsario.app.shell

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.contacts.data.PhoneBook
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases
import ru.garsario.garsario.feature.users.data.UsersApi

/** Sharing into the program: picked chats get the text, the forwarded message and the files. */
class ContentShareTest {
    private val s = ChatsServer()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    /**
     * Clears the global share request so the next test does not start with a pending share.
     */
    @AfterTest fun close() {
        ContentShareRequests.request.value = null
        Dispatchers.resetMain()
        s.close()
    }

    /**
     * Builds the view model from the fake server's services. The contact aliases are stubbed, and
     * the second alias hook throws if the code ever calls it.
     */
    private fun model() = ContentShareViewModel(
        s.chats,
        ContactNames(
            PhoneBook(), s.retrofit.create(UsersApi::class.java), JsonDiskCache(File("target/test-home/share"), { "me" }),
            PhoneContactAliases({ null }, { error("off") }, { null }, { _, _ -> }, { false }),
        ),
        s.outbox(), s.auth, s.messages, s.tokens, AppVisibility(), s.visibility,
    )

    private suspend fun signedInWithChats() {
        s.route("GET /chats") {
            reply(200, """[{"id":"c1","type":"direct","title":"Анна","peerId":"u1"},{"id":"c2","type":"group","title":"Семья"}]""")
        }
        s.signIn()
        s.chats.refresh()
        // The refresh is asynchronous, so the test waits until both stubbed chats appear, for at
        // most ten seconds.
        withTimeout(10_000) { s.chats.current.first { it.size == 2 } }
    }

    /** The bodies the server got on POST chats/c1/messages, answered as sent. */
    private fun acceptMessages(): MutableList<String> {
        val sent = mutableListOf<String>()
        // The handler runs on the server's threads, so access to the list is synchronized.
        s.route("POST /chats/c1/messages") { r ->
            val body = r.body!!.utf8()
            synchronized(sent) { sent += body }
            // The client id is echoed back so the outbox can match the reply to its pending
            // message. If the body has none, the reply carries the text null.
            val clientId = Regex("\"clientId\":\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            // Server ids count up with the bodies received: the first reply gets s1, the second
            // s2.
            reply(200, """{"id":"s${sent.size}","chatId":"c1","senderId":"me","clientId":"$clientId","createdAt":"2026-01-03T10:00:00.000Z"}""")
        }
        return sent
    }

    @Test
    fun `text, a forwarded message and a file shared into the program go to the picked chat`() = runBlocking {
        signedInWithChats()
        s.connectSocket()
        // A message pushed into c2 over the socket is polled for until the message store holds it.
        // Only then can it be forwarded.
        s.push("message:new", """{"id":"m9","chatId":"c2","senderId":"u1","text":"из семьи","createdAt":"2026-01-03T09:00:00.000Z","sender":{"firstName":"Анна"}}""")
        withTimeout(10_000) { while (s.messages.get("m9") == null) delay(20) }
        val sent = acceptMessages()
        // Every upload answers with the same URL, and the file message must carry that URL.
        s.route("POST /chats/upload") { reply(200, """{"url":"/uploads/f1.txt","size":5,"mime":"text/plain"}""") }
        val file = File("target/test-home/share-note.txt").apply { parentFile.mkdirs(); writeText("12345") }

        val content = ShareContent(text = "Смотри", messages = listOf(s.messages.get("m9")!!), files = listOf(file))
        // Sets the request as the share entry point would, before the view model is created.
        ContentShareRequests.request.value = content
        val vm = model()
        val done = CompletableDeferred<Unit>()
        // The callback runs when every picked chat has taken the share.
        vm.send(setOf("c1"), content) { done.complete(Unit) }
        withTimeout(10_000) { done.await() }
        assertEquals(setOf("c1"), vm.completed.value)

        // One share makes three posts: the text, the forwarded message and the file. They leave
        // asynchronously, so the test polls for them.
        withTimeout(10_000) { while (synchronized(sent) { sent.size } < 3) delay(20) }
        val bodies = synchronized(sent) { sent.toList() }
        assertTrue(bodies.any { "\"text\":\"Смотри\"" in it }, bodies.toString())
        assertTrue(bodies.any { "\"text\":\"из семьи\"" in it && "\"forwardedFrom\":" in it }, bodies.toString())
        assertTrue(bodies.any { "\"url\":\"/uploads/f1.txt\"" in it && "\"name\":\"share-note.txt\"" in it }, bodies.toString())
    }

    @Test
    fun `a chat that cannot take the share is reported and the others still get it, once`() = runBlocking {
        signedInWithChats()
        val sent = acceptMessages()
        val content = ShareContent(text = "Всем")
        ContentShareRequests.request.value = content
        val vm = model()
        // The callback throws if it is ever called, so any partial success must not count as done.
        vm.send(setOf("c1", "gone"), content) { error("not all chats took it") }
        // With c1 queued and gone failed, the error starts with a count of one queued and one
        // failed.
        withTimeout(10_000) { vm.error.first { it != null && it.startsWith("Добавлено в очередь: 1. Не удалось: 1.") } }
        withTimeout(10_000) { vm.busy.first { !it } }

        // A retry sends only to the chat that failed, so c1 does not get the text twice.
        vm.send(setOf("c1", "gone"), content) {}
        withTimeout(10_000) { vm.busy.first { !it } }
        // Gives any duplicate post time to reach the server before the count is taken.
        delay(300)
        assertEquals(1, synchronized(sent) { sent.count { "\"text\":\"Всем\"" in it } })
        assertEquals(setOf("c1"), vm.completed.value)
        // The unknown chat is turned away before any request is made for it.
        assertTrue(s.requests.none { it.url.encodedPath == "/api/chats/gone/messages" })
    }
}
