package ru.garsario.garsario.feature.tree.family.data

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinMatch
import ru.garsario.garsario.feature.tree.family.KinSettings
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Источник истины дерева. Дерево хранится в настройках профиля;
 * [pending] — только окно неподтверждённой записи.
 */
@Singleton
class KinRepository @Inject constructor(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val chatsApi: ChatsApi,
    private val chatList: ChatListRepository,
    @ApplicationScope scope: CoroutineScope,
) {
    /** Свой профиль: берём прямо из стейта авторизации. */
    val user: StateFlow<UserModel?> = auth.state.map { it.user }.distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, auth.state.value.user)

    /**
     * Null means no write is in flight, so tree falls back to the value built from the profile.
     */
    private val pending = MutableStateFlow<KinTree?>(null)

    /** Текущее дерево: последнее неподтверждённое, иначе построенное из профиля. */
    val tree: StateFlow<KinTree?> = combine(user.map { it?.let(KinTree::fromUser) }, pending) { fromUser, p -> p ?: fromUser }
        .stateIn(scope, SharingStarted.Eagerly, auth.state.value.user?.let(KinTree::fromUser))

    /**
     * Tree and family-prefs writes both rebuild the settings object from me.settingsObject, so
     * they run one at a time and neither overwrites the other's change.
     */
    private val writeLock = Mutex()

    /**
     * Применяет [change] к копии дерева; если изменение принято, копия попадает в pending
     * (UI перерисовался), затем сохраняется в настройки профиля. И на успехе, и на ошибке
     * pending сбрасывается.
     */
    suspend fun update(change: KinTree.() -> Boolean): Boolean = writeLock.withLock {
        val base = tree.value ?: return false
        // The change works on next, so a rejected change leaves base and the shown tree untouched.
        val next = base.copy()
        if (!next.change()) return false
        // Published before saving so the UI redraws at once without waiting for the server.
        pending.value = next
        try {
            // No signed-in user: the optimistic value is dropped and nothing is saved.
            val me = auth.state.value.user ?: run { pending.value = null; return false }
            users.updateSettings(KinSettings.withTree(me.settingsObject, next))
            pending.value = null
            true
        } catch (e: Throwable) {
            // The optimistic value is dropped before rethrowing, so on failure tree shows the
            // profile value again. This also runs on cancellation.
            pending.value = null
            throw e
        }
    }

    /** Настройки одной семьи из профиля. */
    fun prefs(familyId: String): Flow<FamilyPrefs> =
        user.map { KinSettings.readFamilyPrefs(it?.settingsObject, familyId) }.distinctUntilChanged()

    fun prefsNow(familyId: String): FamilyPrefs = KinSettings.readFamilyPrefs(user.value?.settingsObject, familyId)

    /** Запись настроек семьи в профиль под тем же замком, что и дерево. */
    suspend fun savePrefs(familyId: String, prefs: FamilyPrefs): Unit = writeLock.withLock {
        // Not signed in: returns without saving.
        val me = auth.state.value.user ?: return
        users.updateSettings(KinSettings.withFamilyPrefs(me.settingsObject, familyId, prefs))
    }

    /** Загрузка фото → URL (пустая строка, если сервер его не вернул). */
    suspend fun uploadImage(file: File): String {
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/jpeg".toMediaType()))
        val d = chatsApi.upload(part)
        // A missing or non-string "url" gives an empty string.
        return (d["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    }

    /** Поиск пользователей; записи, которые не удалось разобрать, пропускаются. */
    suspend fun searchUsers(q: String): List<KinMatch> = users.searchUsers(q).mapNotNull { KinMatch.fromJson(it) }

    /** Личный чат с человеком из связи; возвращает id чата. */
    suspend fun directChatWith(userId: String): String {
        val chat = chatList.createDirect(userId)
        // The id may be a string or a number; content gives its text either way. A missing id
        // throws IllegalStateException.
        return (chat["id"] as? JsonPrimitive)?.content ?: error("нет id чата")
    }
}
