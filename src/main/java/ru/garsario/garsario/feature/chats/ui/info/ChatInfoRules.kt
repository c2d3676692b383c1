package ru.garsario.garsario.feature.chats.ui.info

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.garsario.garsario.core.util.PluralForms
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.CommonGroup
import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryRules
import ru.garsario.garsario.feature.profile.data.PublicCard

/**
 * Pure helpers for the profile (info) screen: the subtitle, the per-month grouping, the common-group list,
 * the chat export and its file name. UI-facing strings are in Russian.
 */
object ChatInfoRules {

    val members = PluralForms("участник", "участника", "участников")
    val commonGroupsWord = PluralForms("общая группа", "общие группы", "общих групп")
    private val MONTHS = listOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
    )
    private val EXPORT_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")
    private val FILE_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /** The small line under the big title in the profile header (null = nothing). */
    fun subtitle(kind: InfoKind, membersCount: Int): String? = when (kind) {
        InfoKind.Contact -> null
        InfoKind.Self -> "Сообщения для себя"
        InfoKind.Section -> "Общий раздел для всех"
        // The count suffix appears only for a positive membersCount.
        InfoKind.Group -> "Группа" + (if (membersCount > 0) " · " + members.count(membersCount) else "")
        InfoKind.FamilyHub -> "Фамилия" + (if (membersCount > 0) " · " + members.count(membersCount) else "")
    }

    /** Indexes over the loaded messages (calls and pending ones skipped), built in one pass:
     *  image/video gallery, links found in the text (distinct per message), document attachments. */
    fun index(newestFirst: List<ChatMessage>): ChatMediaIndex {
        val live = newestFirst.filter { it.type != "call" && !it.isPending }
        // asReversed wraps the collected list without copying it, so it is a reversed view of what
        // collect returned.
        val media = GalleryRules.collect(live).asReversed()
        val links = mutableListOf<LinkEntry>()
        val docs = mutableListOf<DocEntry>()
        val seenDocs = HashSet<String>()
        for (m in live) {
            // Duplicates are removed only within one message; the same URL in two messages gives
            // two entries.
            m.text?.let { for (link in ChatLinks.find(it).distinctBy { l -> l.url }) links.add(LinkEntry(m, link.url)) }
            for (a in m.attachments) {
                if (MediaRules.kindOf(a.kind) == MediaRules.Kind.File) {
                    val d = DocEntry(m, a)
                    // The input is newest-first, so the newest attachment with a given key is kept
                    // and later repeats are dropped.
                    if (seenDocs.add(d.key)) docs.add(d)
                }
            }
        }
        return ChatMediaIndex(media = media, links = links, docs = docs)
    }

    /** The starred list: only the media of the starred messages, in the order of [index]. */
    fun starred(index: ChatMediaIndex, starredIds: Set<String>): ChatMediaIndex = ChatMediaIndex(
        media = index.media.filter { it.message.id in starredIds },
    )

    /**
     * Split [items] into consecutive month sections by the time given by [at], keeping the input order.
     * [zone] is the grouping time zone.
     */
    fun <T> byMonth(items: List<T>, zone: ZoneId, at: (T) -> java.time.Instant): List<MonthSection<T>> {
        val out = mutableListOf<MonthSection<T>>()
        var cur: YearMonth? = null
        var bucket = ArrayList<T>()
        for (it in items) {
            // Sections follow the input order, so a month that reappears after another month
            // starts a second section with the same title. Empty input gives an empty list.
            val ym = YearMonth.from(at(it).atZone(zone))
            if (ym != cur) {
                if (cur != null) out.add(MonthSection(monthTitle(cur), bucket))
                cur = ym
                // A fresh list rather than clear(), because the section just added keeps a
                // reference to the old bucket.
                bucket = ArrayList()
            }
            bucket.add(it)
        }
        // Flushes the last open bucket; the loop only adds a section when the month changes.
        if (cur != null) out.add(MonthSection(monthTitle(cur), bucket))
        return out
    }

    /**
     * monthValue is 1..12, so month 3 reads MONTHS[2] and gives "Март <year>".
     */
    fun monthTitle(ym: YearMonth): String = "${MONTHS[ym.monthValue - 1]} ${ym.year}"

    /**
     * Common groups for the chat with a contact.
     *
     * When the server list is given, it is kept in the server order; title and avatar are taken from the
     * local chat summary when known, otherwise from the server fields.
     *
     * Without a server list, the local non-direct, non-system chats where the contact has messages are
     * used, sorted by title case-insensitively ("ru" locale).
     */
    fun commonGroups(
        server: List<CommonGroup>?,
        chats: List<ChatSummary>,
        chatsWithHisMessages: Set<String>,
    ): List<CommonGroup> {
        if (server != null) {
            val local = chats.associateBy { it.id }
            return server.map { g ->
                val c = local[g.id]
                // A blank local title falls back to the server title, and a null local avatar
                // falls back to the server avatar.
                g.copy(title = c?.title?.takeIf { t -> t.isNotBlank() } ?: g.title, avatarUrl = c?.avatarUrl ?: g.avatarUrl)
            }
        }
        return chats
            .filter { it.id in chatsWithHisMessages && !it.isDirect && !it.isSystem }
            .map { CommonGroup(it.id, it.type, it.title ?: "Группа", it.avatarUrl, it.familyId, it.membersCount) }
            .sortedBy { it.title.lowercase(Locale.forLanguageTag("ru")) }
    }

    /**
     * Plain-text export. [oldestFirst] — chronological, like in the timeline.
     * [myId] — my own id: my messages go under [myName], someone else's — under their sender name; a call
     * is written WITHOUT the author prefix.
     */
    fun exportText(
        title: String,
        oldestFirst: List<ChatMessage>,
        myId: String?,
        myName: String?,
        zone: ZoneId,
        now: java.time.Instant,
    ): String = buildString {
        append("Переписка «").append(title.trim()).append("» из приложения HEON").append('\n')
        append("Сохранено: ").append(EXPORT_TIME.format(now.atZone(zone))).append('\n')
        // Filtering comes before the emptiness check, so a list with only pending messages prints
        // the "no messages" line.
        val shown = oldestFirst.filter { !it.isPending } // pending messages are not exported
        if (shown.isEmpty()) {
            append('\n').append("Сообщений на этом телефоне нет.").append('\n')
        } else {
            append('\n')
            for (m in shown) {
                append(EXPORT_TIME.format(m.createdAt.atZone(zone))).append(" — ")
                val who = when {
                    m.type == "call" -> null
                    // With a null myId, no message counts as mine and every message goes under its
                    // sender name.
                    myId != null && m.senderId == myId -> myName?.takeIf { it.isNotBlank() } ?: "Я"
                    else -> m.senderName.ifBlank { "Участник" }
                }
                if (who != null) append(who).append(": ")
                append(exportBody(m))
                append('\n')
            }
        }
    }

    fun exportBody(m: ChatMessage): String {
        if (m.type == "call") {
            val call = m.call
            // A null call map or missing keys count as neither video nor missed, so the body is
            // plain "Звонок".
            val video = call?.get("video")?.toString() == "true"
            // Quotes are trimmed because the status value may be a quoted string.
            val missed = call?.get("status")?.toString()?.trim('"') == "missed"
            return when {
                missed && video -> "Пропущенный видеозвонок"
                missed -> "Пропущенный звонок"
                video -> "Видеозвонок"
                else -> "Звонок"
            }
        }
        val parts = mutableListOf<String>()
        m.forwardedFrom?.takeIf { it.isNotBlank() }?.let { parts.add("(переслано от $it)") }
        for (a in m.attachments) parts.add(attachmentLabel(a))
        m.text?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        if (m.editedAt != null) parts.add("(изменено)")
        // Order is forwarded marker, attachments, text, then edited marker. With nothing to show,
        // the body is the placeholder.
        return parts.joinToString(" ").ifEmpty { "<сообщение>" }
    }

    fun attachmentLabel(a: Attachment): String = when (MediaRules.kindOf(a.kind)) {
        MediaRules.Kind.Image -> "<Фото>"
        MediaRules.Kind.Video -> "<Видео>"
        MediaRules.Kind.Audio ->
            if (a.durationMs != null) "<Голосовое сообщение ${RuFormats.voiceDuration(a.durationMs)}>" else "<Голосовое сообщение>"
        MediaRules.Kind.File -> "<Файл: ${MediaRules.displayName(a.name) ?: "без имени"}>"
    }

    /** `HEON — <title> — YYYY-MM-DD.txt` without characters that are cumbersome in file names. */
    fun exportFileName(title: String, now: java.time.Instant, zone: ZoneId): String {
        // Forbidden characters become spaces, space runs collapse, and the result is capped at 60
        // characters. For example, "A/B: C" becomes "A B C", and a blank title becomes
        // "Переписка".
        val safe = title.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), " ")
            .replace(Regex(" +"), " ")
            .trim()
            .take(60)
            .ifEmpty { "Переписка" }
        return "HEON — $safe — ${FILE_DAY.format(now.atZone(zone))}.txt"
    }

    /**
     * What "Copy" puts on the clipboard for a shared contact. Layout:
     *   👤 <name>
     *   Телефон: <readable>
     *   В HEON: @<login>
     * The lines with absent data are omitted; without a card — just [fallbackName].
     */
    fun contactText(card: PublicCard?, fallbackName: String): String = buildString {
        // Only fallbackName is trimmed; a non-blank fullName is used as is.
        append("\uD83D\uDC64 ").append(card?.fullName?.takeIf { it.isNotBlank() } ?: fallbackName.trim())
        card?.phone?.takeIf { it.isNotBlank() }?.let { append("\nТелефон: ").append(PublicCard.readablePhone(it)) }
        card?.login?.takeIf { it.isNotBlank() }?.let { append("\nВ HEON: @").append(it) }
    }
}
