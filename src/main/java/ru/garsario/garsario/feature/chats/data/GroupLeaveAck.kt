/*
 * Checks that a server reply to a leave request confirms it. The reply must echo the requested
 * chatId as a JSON string and carry ok and left as JSON boolean true. Any other reply throws
 * InvalidGroupLeaveAck.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object GroupLeaveAck {
    fun requireValid(chatId: String, response: JsonObject) {
        // A numeric chatId never matches the requested one.
        val returned = response["chatId"]
            ?.let { it as? JsonPrimitive }
            ?.takeIf { it.isString }
            ?.content
        // A blank requested chatId fails even when the reply echoes it exactly.
        if (
            chatId.isBlank() ||
            returned != chatId ||
            !response.trueBoolean("ok") ||
            !response.trueBoolean("left")
        ) {
            throw InvalidGroupLeaveAck()
        }
    }

    /**
     * Only a JSON boolean true passes; the string "true", null, a missing key or an object all
     * read as false.
     */
    private fun JsonObject.trueBoolean(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.let { primitive ->
            !primitive.isString && primitive.content == "true"
        } ?: false
}
