package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

object GalleryRules {
    const val YOU = "Вы"
    const val UNKNOWN_AUTHOR = "Участник"
    private val DATE_TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.forLanguageTag("ru"))

    // Message type of call entries, which never appear in the gallery.
    private const val TYPE_CALL = "call"

    /**
     * Collect every viewable attachment from a paged list, oldest first.
     * `newestFirst` is the page's order. `origin` is appended when the page does not
     * contain it yet, so the opened item is present in the result. Call messages are
     * filtered out, including a call passed as `origin`.
     */
    fun collect(newestFirst: List<ChatMessage>, origin: ChatMessage? = null): List<GalleryItem> {
        // The later sortedBy is stable, so messages with equal createdAt keep this oldest-first
        // page order.
        val oldestFirst = newestFirst.asReversed()
        // Appended only when its id is absent, so an origin already in the page is never
        // duplicated.
        val all = if (origin != null && newestFirst.none { it.id == origin.id }) {
            oldestFirst + origin
        } else {
            oldestFirst
        }
        return all
            .asSequence()
            .filter { it.type != TYPE_CALL }
            .filter { it.attachments.isNotEmpty() }
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
            .flatMap { msg ->
                msg.attachments.asSequence().filter(::isViewable).map { GalleryItem(msg, it) }
            }
            .distinctBy { it.key } // one entry per (messageId, url)
            .toList()
    }

    /** A gallery image or video the user may open full-size and download. */
    fun isViewable(a: Attachment): Boolean =
        when (MediaRules.kindOf(a.kind)) {
            // Every other kind is dropped, so a message holding only such attachments adds no
            // items.
            MediaRules.Kind.Image, MediaRules.Kind.Video -> true
            else -> false
        }

    /**
     * -1 for a null key or no match.
     */
    fun indexOf(items: List<GalleryItem>, key: String?): Int =
        if (key != null) items.indexOfFirst { it.key == key } else -1

    /**
     * After the list changes, prefer the index of the currently-shown item by identity;
     * if that item was removed, fall back to the prior index clamped into range.
     */
    fun reconcile(items: List<GalleryItem>, currentKey: String?, currentIndex: Int): Int {
        // Needed before coerceIn, which throws on the empty range 0..-1.
        if (items.isEmpty()) return -1
        val byKey = indexOf(items, currentKey)
        // E.g. index 5 was shown, that item is gone and 3 items remain, so the result is 2.
        return if (byKey >= 0) byKey else currentIndex.coerceIn(0, items.lastIndex)
    }

    /** "Вы" for the own message (by session); otherwise the sender's name, unknown fallback. */
    fun author(m: ChatMessage, myId: String?): String = when {
        // A null myId never matches, so own messages then show the sender's name.
        myId != null && m.senderId == myId -> YOU
        m.senderName.isNotBlank() -> m.senderName.trim()
        else -> UNKNOWN_AUTHOR
    }

    /** dd.MM.yyyy, HH:mm in the given time zone (device zone by default), Russian formatting. */
    fun dateTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DATE_TIME.format(at.atZone(zone))

    /**
     * Which menu entries to show for `m`. Every chat action is hidden for a local
     * message that has not been sent yet; download only depends on the host being present.
     */
    fun actions(m: ChatMessage, myId: String?, isAdmin: Boolean, hasHost: Boolean): GalleryActions {
        // An unsent local message also loses the reaction picker, even without a host check.
        val sent = !m.isLocal
        val chatAvailable = hasHost && sent
        return GalleryActions(
            reply = chatAvailable,
            react = sent,
            forward = chatAvailable,
            delete = chatAvailable && ((myId != null && m.senderId == myId) || isAdmin),
            showInChat = chatAvailable,
            favorite = hasHost,
        )
    }

    /** The reaction key (emoji) the current user has on `m`, if any. */
    fun myReaction(m: ChatMessage, myId: String?): String? {
        if (myId == null) return null
        // If the user appears under several keys, the map's iteration order picks the one
        // returned.
        return m.reactions.entries.firstOrNull { myId in it.value }?.key
    }
}
