/*
 * Converts values in both directions between org.json's JSONObject/JSONArray trees and
 * kotlinx.serialization JsonElement trees. Each method recurses through objects and arrays and
 * maps the leaves to primitives, and fromElement undoes toElement.
 */
package ru.garsario.garsario.core.realtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Мост между org.json и kotlinx.serialization: рекурсивно переводит значения
 * из одного представления в другое.
 */
object OrgJson {
    /**
     * Types not matched below, such as a Map, fall back to a string primitive of toString(), so
     * the result is never null.
     */
    fun toElement(value: Any?): JsonElement = when (value) {
        // JSONObject.NULL must be caught here; otherwise the toString fallback would turn it into
        // the string "null".
        null, JSONObject.NULL -> JsonNull
        is JSONObject -> JsonObject(value.keys().asSequence().associateWith { toElement(value.opt(it)) })
        is JSONArray -> JsonArray((0 until value.length()).map { toElement(value.opt(it)) })
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Обратное преобразование к [toElement] — собирает значение org.json из [JsonElement].
     */
    fun fromElement(element: JsonElement): Any = when (element) {
        is JsonNull -> JSONObject.NULL
        is JsonObject -> JSONObject().also { obj -> element.forEach { (k, v) -> obj.put(k, fromElement(v)) } }
        is JsonArray -> JSONArray().also { arr -> element.forEach { arr.put(fromElement(it)) } }
        is JsonPrimitive -> if (element.isString) {
            // Quoted text stays a String even when it looks numeric, so "42" stays "42". An
            // unquoted 42 becomes Long 42, and 4.5 becomes Double 4.5 because longOrNull fails on
            // it.
            element.content
        } else {
            // Нестроковый примитив: boolean, затем целое, затем дробное, иначе исходный текст
            element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        }
    }
}
