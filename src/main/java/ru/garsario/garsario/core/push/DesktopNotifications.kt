package ru.garsario.garsario.core.push

import androidx.compose.runtime.internal.StabilityInferred
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.platform.DesktopPrefs
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.sound.ChatSounds
import ru.garsario.garsario.core.sound.MessageSoundGate
import ru.garsario.garsario.core.sound.MessageSounds
import ru.garsario.garsario.core.sound.MessageTone
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.MessagesRepository
import ru.garsario.garsario.feature.chats.data.messagePreview
import ru.garsario.garsario.feature.chats.ui.chat.Mentions
import ru.garsario.garsario.feature.chats.ui.list.chatDisplayTitle
import ru.garsario.garsario.feature.chats.ui.list.chatRoute
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.profile.data.ProfileSettings

/**
 * Desktop-нотификации для шелла:
 *
 * - входящее сообщение ([MessagesRepository.committedArrivals]) → предпросмотр
 *   по [messageNoticeText], если чат всё ещё актуален.
 * - фильтры (кэш [ProfileSettings]):
 *     · `settings.notifications.messages === false` — мастер-выкл сообщений;
 *     · общий выключатель уведомлений и DND из [DesktopPrefs].
 * - `socket.on("notification")` / `notification:new` → in-app нотификация, тип
 *   из `type` сводится к категории { feed | tree | events | membership };
 *   категория (`settings.notifications[category]`) === false → нотификации нет.
 */
@Singleton
@StabilityInferred(parameters = 0)
class DesktopNotifications @Inject constructor(
    private val socket: SocketService,
    private val auth: AuthRepository,
    private val chats: ChatListRepository,
    private val prefs: DesktopPrefs,
    private val sounds: ChatSounds,
    private val ownership: NotificationOwnership,
    private val contactNames: ContactNames,
    private val messages: MessagesRepository,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /** Поток «нужно показать уведомление» для шелла; при переполнении старые отбрасываются. */
    private val _notices = MutableSharedFlow<DesktopNotice>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * No replay is configured, so a notice emitted while the shell is not collecting is lost.
     * tryEmit never fails here, because with DROP_OLDEST a full buffer of 8 discards its oldest
     * notice instead.
     */
    val notices: SharedFlow<DesktopNotice> = _notices

    /**
     * This keeps a second start() from adding another pair of collectors, which would make every
     * notice appear twice.
     */
    private var started = false

    /** Гейт звука входящих сообщений (свежесть и id сообщения). */
    private val soundGate = MessageSoundGate()
    /** Дедуп уведомлений об упоминаниях. */
    private val mentionGate = MentionNoticeGate()

    /** Уведомление без фильтров настроек. */
    fun post(title: String, text: String, route: Any? = null, actorAvatarUrl: String? = null) {
        // Аватар проходит через safeUrl, владелец — текущий пользователь и штамп ownership.
        _notices.tryEmit(
            DesktopNotice(
                title,
                text,
                route,
                actorAvatarUrl = NotificationAvatars.safeUrl(actorAvatarUrl),
                ownerId = auth.state.value.user?.id,
                ownerSession = ownership.stamp(),
            ),
        )
    }

    /** Серверное уведомление: настройки, категория, mute чата и собственные события. */
    fun postUser(title: String, text: String, payload: JsonObject, route: Any? = null) {
        if (!prefs.notifications.value || prefs.dndActive) return
        // An unknown or missing type returns without a notice. Several server types fold into the
        // same category.
        val category = when (str(payload, "type")) {
            "family_request" -> "tree"          // входящий запрос в семью
            "membership" -> "membership"
            "events" -> "events"
            "reaction" -> "feed"
            "feed" -> "feed"
            "tree" -> "tree"
            "event" -> "events"
            "membership_request" -> "membership"
            "comment" -> "feed"
            else -> return
        }
        val user = auth.state.value.user
        // With the default true, a missing flag counts as enabled. Only an explicit false blocks
        // the category.
        val cats = ProfileSettings.readFlags(
            user?.settingsObject, "notifications", listOf(category), true,
        )
        if (cats[category] == false) return
        // Mute - только для уведомлений с chatId, нотификации без чата он не режет.
        str(payload, "chatId")?.let { chatId ->
            if (chats.chat(chatId)?.muted == true) return
        }
        val actor = NotificationActor.message(payload)
        val currentUser = auth.state.value.user ?: return
        val me = currentUser.id ?: return
        // The user's own events never produce a notice. Without a signed-in user or user id,
        // nothing is emitted.
        if (actor.id == me) return
        // Server notices are always silent, and their text is cut to 180 characters.
        _notices.tryEmit(
            DesktopNotice(
                title,
                text.take(180),
                route,
                MessageTone.Silent,
                actor.avatar,
                actor.groupAvatar,
                me,
                ownership.stamp(),
            ),
        )
    }

    /** Идемпотентная подписка на поступившие сообщения и события сокета. */
    fun start() {
        if (started) return
        started = true
        // UNDISPATCHED: подписка на поступления оформляется сразу, до возврата из start().
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            messages.committedArrivals.collect { a ->
                if (a.current()) onMessage(a.payload, a.chat, a.current)
            }
        }
        scope.launch {
            socket.events.collect { e ->
                if (e.name != "notification" && e.name != "notification:new") return@collect
                // Payloads that are not objects, or that lack a string title or body, are dropped
                // silently.
                val n = e.data as? JsonObject ?: return@collect
                val title = str(n, "title") ?: return@collect
                val text = str(n, "body") ?: return@collect
                postUser(title, text, n)
            }
        }
    }

    /**
     * Входящее сообщение: гейты настроек, упоминаний и звука, затем уведомление,
     * если чат всё ещё актуален.
     */
    private fun onMessage(m: JsonObject, chat: ChatSummary, current: () -> Boolean) {
        val user = auth.state.value.user ?: return
        // The stamp is taken once so that the mention gate and the emitted notice carry the same
        // session.
        val ownerSession = ownership.stamp()
        val me = user.id
        val chatId = str(m, "chatId") ?: return
        val sender = m["sender"] as? JsonObject
        // The sender is taken from senderId, then actorId, then the nested sender.id. All three
        // may be absent, and then senderId is null.
        val senderId = str(m, "senderId") ?: str(m, "actorId") ?: sender?.let { str(it, "id") }
        val mentionsMe = Mentions.mentionsLogin(str(m, "text"), user.login)
        // settings.notifications.messages === false — мастер-выкл нотификаций сообщений.
        val cats = ProfileSettings.readFlags(user.settingsObject, "notifications", listOf("messages"), true)
        // Only an explicit false turns message notifications off. A missing flag leaves them on.
        val messagesEnabled = cats["messages"] != false
        if (!messageMayNotify(
                prefs.notifications.value,
                prefs.dndActive,
                messagesEnabled,
                me,
                senderId,
                chat.muted,
                mentionsMe,
            )
        ) return
        // Упоминание уведомляет один раз на сообщение.
        if (mentionsMe && !mentionGate.accept(me, ownerSession, str(m, "id"))) return
        // Свежим считается сообщение, созданное от 5 с в будущем до 30 с назад.
        val fresh = runCatching {
            // Instant.parse throws on a missing or malformed createdAt, and runCatching turns that
            // into "not fresh". For example, a message 10 s old gives age 10 and counts as fresh,
            // while one 40 s old or 6 s in the future (-6) does not.
            val age = Duration.between(Instant.parse(str(m, "createdAt")), Instant.now()).seconds
            age in -5..30
        }.getOrDefault(false)
        // The gate gets milliseconds from the monotonic clock, so changes to the wall clock do not
        // affect it.
        val chime = soundGate.accept(str(m, "id"), fresh, System.nanoTime() / 1_000_000)
        // A tone plays only when the gate accepts, sound is enabled and sounds are not suppressed.
        // In every other case the notice is silent.
        val tone = if (chime && prefs.sound.value && !sounds.suppressed) MessageSounds.selection.value else MessageTone.Silent
        // The chat avatar is used as a fallback only in a direct chat whose peer is this sender.
        val routeChat = chat.takeIf { it.type == "direct" && it.peerId == senderId }
        val actor = NotificationActor.message(m, routeChat?.avatarUrl)
        // Имя автора: из актора, иначе имя и фамилия отправителя, иначе «Сообщение».
        val title = actor.name
            ?: listOfNotNull(sender?.let { str(it, "firstName") }, sender?.let { str(it, "lastName") })
                .joinToString(" ").trim().ifEmpty { "Сообщение" }
        val preview = messagePreview(m)
        val isDirect = chat.type == "direct"
        // Локальное имя контакта имеет приоритет над зарегистрированным.
        val myName = contactNames.name(senderId)
        // Only group chats get their title prefixed to the text.
        val groupName = if (isDirect) null else chatDisplayTitle(chat)
        val (noticeTitle, noticeText) = messageNoticeText(
            senderId, myName, title, groupName, preview,
        )
        // Тап по нотификации = как тап по строке листа (chatRoute), плюс цель-сообщение.
        val target = str(m, "id")?.let { targetHint(it) }
        val route = chatRoute(chat).copy(notificationMessageId = target)
        // A notice is emitted only if the arrival is still current at this point and the message's
        // chatId matches the chat it came with. Otherwise nothing is shown.
        if (current() && chatId == chat.id) {
            // Для DM аватар группы не нужен.
            val groupAvatar = when {
                isDirect -> null
                else -> actor.groupAvatar ?: NotificationAvatars.safeUrl(chat.avatarUrl)
            }
            _notices.tryEmit(
                DesktopNotice(
                    noticeTitle,
                    noticeText.take(180),
                    route,
                    tone,
                    actor.avatar,
                    groupAvatar,
                    me,
                    ownerSession,
                    target,
                ),
            )
            return
        }
    }

    /** Строковое значение поля или null. */
    private fun str(obj: JsonObject, k: String): String? =
        (obj[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
