package ru.garsario.garsario.core.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

/**
 * Извлекает человекочитаемое сообщение из ошибки API.
 *
 * Причина берётся из поля `message` JSON-тела ошибки.
 */
object ApiErrors {

    const val NETWORK = "Ошибка сети. Проверьте подключение."

    fun message(t: Throwable, fallback: String = NETWORK): String {
        if (t is HttpException) {
            val raw = try {
                // A response body can be read only once; a read failure falls back to the generic
                // text.
                t.response()?.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            if (raw != null) serverMessage(raw)?.let { return it }
        }
        return fallback
    }

    /** message из JSON-тела ошибки, либо null.
     * Если message — массив, берём строки через \n.
     */
    fun serverMessage(body: String): String? {
        val obj = try {
            // A body that is not a JSON object, or not JSON at all, yields null.
            xionJson.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return null
        // ["a","b"] gives "a\nb"; non-primitive items are skipped, and an empty array or JSON null
        // gives null.
        return when (val m = obj["message"]) {
            is JsonArray -> m.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString("\n").ifEmpty { null }
            is JsonPrimitive -> m.content.takeIf { it.isNotEmpty() && it != "null" }
            else -> null
        }
    }

    /** Статус HTTP-ошибки, либо null. */
    fun status(t: Throwable): Int? = (t as? HttpException)?.code()
}
