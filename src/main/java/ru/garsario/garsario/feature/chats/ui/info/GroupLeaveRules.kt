/*
 * Holds the pure rules used around a group leave: whether a chat may be left at all, and which
 * message to show for a failed leave. error checks the dedicated acknowledgement failure first,
 * then maps HTTP status codes. It reads the JSON error body only to tell the two specific 409
 * reasons apart.
 */
package ru.garsario.garsario.feature.chats.ui.info

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.chats.data.InvalidGroupLeaveAck
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

internal object GroupLeaveRules {
    /**
     * A leave is offered only for a non-blank group or private chat with no peer, system key or
     * family id.
     */
    fun allowed(info: ChatInfo): Boolean =
        info.chatId.isNotBlank() &&
        info.type in setOf("group", "private") &&
        info.peerId == null &&
        info.systemKey == null &&
        info.familyId == null

    /**
     * Falls back to the generic texts when the error body cannot be read or parsed as a JSON
     * object.
     */
    fun error(t: Exception): String =
        if (t is InvalidGroupLeaveAck) "Сервер не подтвердил выход. Попробуйте ещё раз."
        else {
            // A non-HTTP failure leaves http null, so every status check below is false and the
            // failure falls through to the connection message.
            val http = t as? HttpException
            val body = try { http?.response()?.errorBody()?.string() } catch (e: Exception) { null }
            // A body that is valid JSON but not an object, such as an array, also gives a null
            // root.
            val root = try { body?.let { xionJson.parseToJsonElement(it) as? JsonObject } } catch (e: Exception) { null }
            // Collects only string values of "code" and "message", so the reason key may sit in
            // either field.
            val code = listOf("code", "message").mapNotNull { root?.get(it)?.let { element -> (element as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content } }
            when {
                // The specific 409 reasons must stay above the plain 409 branch below, which would
                // otherwise catch them.
                http?.code() == 409 && code.contains("group_owner_transfer_required") -> "Сначала передайте права владельца группы. Автоматическая передача не поддерживается."
                // Example: a 409 whose code is the string group_last_admin_required lands here.
                // The same status with a numeric code has no string value, so code is empty and
                // the plain 409 message is used.
                http?.code() == 409 && code.contains("group_last_admin_required") -> "Вы последний администратор. Сначала назначьте другого администратора."
                http?.code() == 401 -> "Сервер не подтвердил действующую сессию. Выход из группы не подтверждён."
                http?.code() == 403 -> "Нет разрешения на выход из этой группы. Выход не подтверждён."
                // These three statuses are read as the server not offering the leave at all.
                http?.code() in listOf(404, 405, 501) -> "Выход из группы пока недоступен на сервере."
                http?.code() == 409 -> "Сервер отклонил выход из группы. Обновите сведения об участниках."
                // Any other HTTP status; a non-HTTP failure gets the connection message.
                http != null -> "Сервер не подтвердил выход. Попробуйте ещё раз."
                else -> "Не удалось подтвердить выход. Проверьте подключение и попробуйте ещё раз."
            }
        }
}
