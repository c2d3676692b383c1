/*
 * Exercises three parts of the chat info screen: GroupLeaveController's confirm-then-leave flow,
 * InfoMenu's per-kind menu flags and ChatInfoRules' media index. The leave controller gets an
 * epoch supplier, a suspending leave call and a success callback. Between calls the test swaps the
 * epoch and the deferred answer to steer each branch. State is read from leave.state after
 * runCurrent has let the launched leave run on the test scheduler.
 */
package ru.garsario.garsario.feature.chats.ui.info

import java.io.IOException
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.SendStatus
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

/** Chat info: leaving a group, the menu each kind of chat gets, and the chat's media index. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatInfoRulesTest {
    /**
     * A plain group with no peer, system key or family; the other tests derive other chat kinds
     * from it with copy.
     */
    private val group = ChatInfo("g1", "Семья", peerId = null, type = "group", systemKey = null, avatarUrl = null, familyId = null)

    @Test
    fun `leaving a group is confirmed by the server, refused on a changed session, and a failure asks again`() = runTest {
        var epoch = 1L
        val left = mutableListOf<String>()
        var answer: CompletableDeferred<Unit> = CompletableDeferred(Unit)
        // The arguments are the chat id, backgroundScope so the leave job ends with the test, the
        // epoch read on each call, a server call that awaits whichever answer is current at that
        // moment, and a sink that records left chat ids.
        val leave = GroupLeaveController("g1", backgroundScope, { epoch }, { _, _ -> answer.await() }, { left += it })
        leave.request(group)
        assertTrue(leave.state.value.confirming)
        // Moving the epoch between request and confirm makes the confirmation stale, so it is
        // dropped rather than sent.
        epoch = 2
        leave.confirm(group)
        assertFalse(leave.state.value.confirming, "a confirmation from another session is dropped")

        leave.request(group)
        // A deferred that has already failed with IOException stands for a network failure. The
        // state must stay confirming, with an error set, so the user can retry.
        answer = CompletableDeferred<Unit>().apply { completeExceptionally(IOException("offline")) }
        leave.confirm(group)
        // runCurrent runs the coroutine that confirm launched before the state is checked.
        runCurrent()
        assertTrue(leave.state.value.confirming && leave.state.value.error != null)

        answer = CompletableDeferred(Unit)
        leave.confirm(group)
        runCurrent()
        assertTrue(leave.state.value.completed)
        assertEquals(listOf("g1"), left)
        // A group tied to a family is never offered this leave flow.
        assertFalse(GroupLeaveRules.allowed(group.copy(familyId = "f1")))
    }

    @Test
    fun `the menu offers only what a chat of its kind allows`() {
        // A private chat seen by a plain member shows the member list and settings but no way to
        // add members.
        val member = InfoMenu.of(group.copy(type = "private"), inChatList = true, myRole = "member", myId = "me")
        assertFalse(member.addMembers)
        assertTrue(member.members && member.chatSettings)
        // A direct chat that is not in the chat list is shown as a contact, with sharing and
        // common groups and without chat settings.
        val contact = InfoMenu.of(group.copy(type = "direct", peerId = "u1"), inChatList = false, myRole = null, myId = "me")
        assertEquals(InfoKind.Contact, contact.kind)
        assertTrue(contact.shareContact && contact.commonGroups && !contact.chatSettings)
        // Common groups are hidden when the direct chat's peer is the user's own id.
        assertFalse(InfoMenu.of(group.copy(type = "direct", peerId = "me"), true, null, "me").commonGroups)
    }

    @Test
    fun `the media index sorts photos, links and files, leaving out calls and unsent messages`() {
        // Every message gets the same instant. Ids starting with local_ get Sending status and the
        // rest Sent, which is how an unsent message reaches the index.
        fun m(id: String, text: String?, vararg att: Attachment, type: String = "text") =
            ChatMessage(id, "c1", "u", text, Instant.parse("2024-05-10T10:00:00Z"), attachments = att.toList(), type = type,
                status = if (id.startsWith("local_")) SendStatus.Sending else SendStatus.Sent)
        val index = ChatInfoRules.index(listOf(
            m("1", "см. https://a.example/x и https://a.example/x", Attachment("image", "/p.jpg")),
            m("2", null, Attachment("file", "/d.pdf", name = "d.pdf"), Attachment("video", "/v.mp4")),
            m("3", "https://b.example", type = "call"),
            m("local_4", null, Attachment("image", "/q.jpg")),
        ))
        // Images and videos both land in media, and the unsent message's image is left out;
        // sorting both lists makes the check ignore order.
        assertEquals(listOf("/v.mp4", "/p.jpg").sorted(), index.media.map { it.attachment.url }.sorted())
        // The same URL twice in one message yields one link, and the call message's URL yields
        // none.
        assertEquals(1, index.links.size)
        assertEquals(listOf("d.pdf"), index.docs.map { it.attachment.name })
        // starred keeps only entries from the listed message ids, so message 2's video is the only
        // media left.
        assertEquals(listOf("/v.mp4"), ChatInfoRules.starred(index, setOf("2")).media.map { it.attachment.url })
    }
}
