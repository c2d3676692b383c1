/*
 * Checks the pure helpers behind the chat screen with no server or database, feeding them plain
 * messages or built JSON. The areas covered are feed rows, selection, pins, presence, typing,
 * mentions and the delete dialog. Every time uses UTC and a fixed now, so day labels, "yesterday"
 * and expiries don't depend on the machine's zone or clock.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.SendStatus

/** The pure rules the chat screen rests on: feed rows, pins, presence, typing and mentions. */
class ChatRulesTest {
    private val utc = ZoneOffset.UTC
    /**
     * Every message is in chat c1 with text t and is Sent unless told otherwise; ids beginning
     * with local_ are the local ones below.
     */
    private fun msg(id: String, sender: String, at: String, status: SendStatus = SendStatus.Sent) =
        ChatMessage(id, "c1", sender, "t", Instant.parse(at), status = status)

    @Test
    fun `a day split by another day gets a second header with its own key, and the loader goes last`() {
        // Newest first, the days run A, B, then A again, so three runs need three Day rows; two
        // share a day and still need distinct keys, and the older-page loader must close the list.
        val rows = ChatFeed.buildRows(
            listOf(msg("3", "a", "2024-05-10T10:00:00Z"), msg("2", "a", "2024-05-09T10:00:00Z"), msg("1", "a", "2024-05-10T09:00:00Z")),
            "me", null, emptySet(), moreBeyond = true, loadingOlder = true,
            now = Instant.parse("2024-05-10T12:00:00Z"), zone = utc,
        )
        val days = rows.filterIsInstance<ChatRow.Day>()
        assertEquals(3, days.size)
        assertEquals(days.map { it.key }.distinct().size, days.size)
        assertSame(ChatRow.Loader, rows.last())
    }

    @Test
    fun `delivery marks follow the read and delivered watermarks, pending ones show sending or failed`() {
        // Read watermark 10:00 and delivered 10:05: a message at 10:00 is Read, at 10:03
        // Delivered, at 10:06 only Sent; Failed and Sending come from the status whatever the
        // time.
        val read = ChatReadState(deliveredAt = Instant.parse("2024-05-10T10:05:00Z"), readAt = Instant.parse("2024-05-10T10:00:00Z"))
        assertEquals(Delivery.Read, ChatFeed.deliveryOf(msg("a", "me", "2024-05-10T10:00:00Z"), read))
        assertEquals(Delivery.Delivered, ChatFeed.deliveryOf(msg("b", "me", "2024-05-10T10:03:00Z"), read))
        assertEquals(Delivery.Sent, ChatFeed.deliveryOf(msg("c", "me", "2024-05-10T10:06:00Z"), read))
        assertEquals(Delivery.Failed, ChatFeed.deliveryOf(msg("local_d", "me", "2024-05-10T10:06:00Z", SendStatus.Failed), read))
        assertEquals(Delivery.Sending, ChatFeed.deliveryOf(msg("local_e", "me", "2024-05-10T10:06:00Z", SendStatus.Sending), read))
    }

    @Test
    fun `selection skips local messages, a day toggles as a whole and vanished messages drop out`() {
        val feed = listOf(msg("b", "a", "2024-05-10T10:00:00Z"), msg("local_x", "me", "2024-05-10T10:01:00Z"), msg("a", "a", "2024-05-09T10:00:00Z"))
        val day = ChatFeed.dayKey(Instant.parse("2024-05-10T00:00:00Z"), utc)
        assertEquals(emptySet(), ChatFeed.toggle(emptySet(), feed[1]))
        // Setting the day adds b and skips local_x, while a from the other day stays selected.
        val picked = ChatFeed.setDay(setOf("a"), feed, day, true, utc)
        assertEquals(setOf("a", "b"), picked)
        // Pruning to the first two messages drops a, which no longer appears.
        assertEquals(setOf("b"), ChatFeed.prune(picked, feed.take(2)))
        val same = setOf("b")
        // When nothing drops out, the same set instance comes back.
        assertSame(same, ChatFeed.prune(same, feed))
    }

    @Test
    fun `pins are parsed newest first, expired and repeated ones dropped, at most three kept`() {
        val now = Instant.parse("2024-05-10T12:00:00Z")
        fun pin(id: String, at: String, until: String? = null) = buildJsonObject {
            put("id", id); put("senderId", "u"); put("chatId", "c1"); put("createdAt", "2024-05-10T09:00:00Z"); put("pinnedAt", at)
            until?.let { put("pinnedUntil", it) }
        }
        val list = JsonArray(listOf(
            pin("a", "2024-05-10T10:00:00Z"), pin("b", "2024-05-10T11:00:00Z", until = "2024-05-10T11:30:00Z"),
            pin("c", "2024-05-10T10:30:00Z"), pin("a", "2024-05-10T09:00:00Z"), pin("d", "2024-05-10T08:00:00Z"),
            pin("e", "2024-05-10T07:00:00Z"), JsonPrimitive("junk"),
        ))
        // b's pin ran out at 11:30, before now; the rest sorted by pinnedAt give c 10:30, a 10:00,
        // the repeated a at 09:00 dropped, then d, and the limit of three cuts e; the junk
        // primitive is skipped.
        assertEquals(listOf("c", "a", "d"), ChatPins.parseList(list, now).map { it.id })
        assertNull(ChatPins.fromEvent(buildJsonObject { put("chatId", "c2"); put("pins", list) }, "c1", now))
        // Index 5 with no pins gives 0; with three pins it clamps to the last index, 2.
        assertEquals(0, ChatPins.clampIndex(5, 0))
        assertEquals(2, ChatPins.clampIndex(5, 3))
        // Every pin has createdAt 09:00, so a clear point at 08:00 keeps all six and drops only
        // the junk, while 09:30 drops them all though some were pinned later: the cut goes by
        // message time.
        val kept = list.visiblePins(Instant.parse("2024-05-10T08:00:00Z")).jsonArray
        assertEquals(6, kept.size, "everything written after the clear point stays")
        assertEquals(0, list.visiblePins(Instant.parse("2024-05-10T09:30:00Z")).jsonArray.size)
    }

    @Test
    fun `presence hides a blocked peer, reads yesterday and other years, and keeps the last seen on events without one`() {
        val now = Instant.parse("2024-05-10T00:10:00Z")
        // Online but blocked by the peer shows the generic "recently" label, not online.
        assertEquals("был(а) недавно", ChatPresence.label(ChatPresence.parse(buildJsonObject { put("online", true); put("blockedByPeer", true) }), now, utc))
        val seen = PeerPresence(lastSeenAt = Instant.parse("2024-05-09T23:50:00Z"), gender = "female")
        // Last seen at 23:50 with now at 00:10 reads as yesterday, and the female gender picks the
        // feminine verb.
        assertEquals("была вчера в 23:50", ChatPresence.label(seen, now, utc))
        assertEquals("был(а) 9 мая 2023", ChatPresence.label(PeerPresence(lastSeenAt = Instant.parse("2023-05-09T10:00:00Z")), now, utc))
        // An offline event without lastSeenAt keeps the last seen already known; an event for
        // another user gives null.
        val event = ChatPresence.applyEvent(buildJsonObject { put("userId", "u1"); put("online", false) }, "u1", seen)
        assertEquals(seen.lastSeenAt, event?.lastSeenAt)
        assertNull(ChatPresence.applyEvent(buildJsonObject { put("userId", "u2"); put("online", true) }, "u1", seen))
    }

    @Test
    fun `typing signals of my own are ignored and the label counts everyone typing`() {
        val data = buildJsonObject { put("chatId", "c1"); put("userId", "me"); put("name", "Я") }
        assertNull(ChatSocketEvents.typing(data, "c1", "me"))
        val stop = ChatSocketEvents.typing(buildJsonObject { put("chatId", "c1"); put("userId", "u"); put("typing", false) }, "c1", "me")
        assertEquals(false, stop?.typing)
        val three = listOf(TypingSignal(true, "Аня"), TypingSignal(true, "Боря"), TypingSignal(true, ""))
        // Three typers give the first name plus a count of the other two, the empty name counted
        // too.
        assertEquals("Аня и ещё 2 печатают…", ChatSocketEvents.typingLabel(three, direct = false))
        assertEquals("Аня и Боря печатают…", ChatSocketEvents.typingLabel(three.take(2), direct = false))
        // A direct chat shows only the verb, with no name.
        assertEquals("печатает…", ChatSocketEvents.typingLabel(three.take(1), direct = true))
    }

    @Test
    fun `mentions are offered only outside links and mail, never to me or to logins told apart by case`() {
        // An @ right after a letter, as in a mail address, offers nothing.
        assertNull(Mentions.query(TextFieldValue("a@b.ru", TextRange(6))))
        assertEquals("an", Mentions.query(TextFieldValue("hi @an", TextRange(6)))?.query)
        val members = ChatMembers(null, listOf(
            ChatMember("me", "Я", login = "me"), ChatMember("u1", "Анна", login = "anna"),
            ChatMember("u2", "Оля", login = "Olya"), ChatMember("u3", "Оля 2", login = "olya"),
        ))
        // Me is left out, and so are both logins that differ only by case.
        assertEquals(listOf("u1"), Mentions.members(members, "me", null).map { it.id })
        assertEquals(emptyList(), Mentions.members(members, "stranger", null))
        // The login match ignores case and stops at punctuation.
        assertTrue(Mentions.mentionsLogin("привет @Anna!", "anna"))
    }

    @Test
    fun `the delete confirmation counts what will and won't go`() {
        // One deletable message with two foreign ones gives the singular title and names the two
        // that stay.
        val one = DeletePlan(listOf(msg("a", "me", "2024-05-10T10:00:00Z")), foreign = 2)
        assertEquals("Удалить сообщение?", one.title)
        assertTrue("(2)" in one.text)
        // With nothing foreign, the text is only the line saying the messages vanish for every
        // member.
        assertEquals("Они исчезнут у всех участников чата.", DeletePlan(listOf(one.deletable[0], one.deletable[0]), 0).text)
    }
}
