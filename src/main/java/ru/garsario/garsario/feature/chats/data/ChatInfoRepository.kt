package ru.garsario.garsario.feature.chats.data

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Данные для профиля чата/пользователя: участники и общие группы. С кэшем на диске
 * (JsonDiskCache).
 */
@Singleton
class ChatInfoRepository @Inject constructor(
    private val api: ChatInfoApi,
    private val disk: JsonDiskCache,
    private val messagesDao: MessagesDao,
) {

    suspend fun uploadGroupAvatar(chatId: String, file: File): JsonObject {
        val mime = GroupAvatar.mime(file)
        // The file goes under form field "file", with its content type from GroupAvatar.mime.
        val part = MultipartBody.Part.createFormData(
            name = "file",
            filename = file.name,
            body = file.asRequestBody(mime.toMediaType()),
        )
        return api.uploadGroupAvatar(chatId, part)
    }

    /** Участники чата из диска. null — ещё не кэшировано или данные битые. */
    suspend fun savedMembers(chatId: String): ChatMembers? = runCatching {
        disk.readObject(membersKey(chatId))?.let { ChatMembers.fromJson(it) }
    }.getOrNull()

    /** Участники чата с сервера + обновление диска. */
    suspend fun members(chatId: String): ChatMembers {
        val json = api.members(chatId) ?: JsonObject(emptyMap())
        // The raw JSON is cached before parsing, so it is stored even if fromJson throws;
        // savedMembers then returns null for it.
        disk.write(membersKey(chatId), json)
        return ChatMembers.fromJson(json)
    }

    /** Общие группы из диска. null — ещё не кэшировано или данные битые. */
    suspend fun savedCommon(userId: String): List<CommonGroup>? = runCatching {
        disk.readObjects(commonKey(userId))?.mapNotNull { CommonGroup.fromJson(it) }
    }.getOrNull()

    suspend fun common(userId: String): List<CommonGroup> {
        val items = api.common(userId)
        disk.writeObjects(commonKey(userId), items)
        // Items that fromJson cannot read are dropped here, but all raw items stay on disk and are
        // filtered again by savedCommon.
        return items.mapNotNull { CommonGroup.fromJson(it) }
    }

    /** Чаты (id), в которых есть сообщения от этого пользователя. Локально из
     *  базы сообщений. */
    suspend fun chatsWithSender(userId: String): Set<String> =
        messagesDao.chatsWithSender(userId).toSet()

    /**
     * Distinct prefixes keep members and common groups apart in the shared disk cache, one entry
     * per id.
     */
    private fun membersKey(chatId: String) = "chat_members_$chatId"
    private fun commonKey(userId: String) = "chat_common_$userId"
}
