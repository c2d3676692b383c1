package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// json-хелперы для чтения полей JsonObject. Не threading/state — чистые функции над JsonObject.

/** Строковое значение поля — только если JSON-строка; число/объект/массив/null → null. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Произвольное значение поля как текст: JSON-строка — без кавычек, иной примитив — его содержимое,
 *  объект/массив — их JSON-текст; null/отсутствует → null. */
fun JsonObject.text(key: String): String? = when (val v = this[key]) {
    // JsonNull is itself a JsonPrimitive, so it must be matched first; otherwise it would come
    // back as the text "null".
    null, JsonNull -> null
    is JsonPrimitive -> if (v.isString) v.content else v.toString()
    else -> v.toString()
}

/** Булево поле строго `true`: JSON-строка "true" или число — НЕ true. */
fun JsonObject.isTrue(key: String): Boolean = (this[key] as? JsonPrimitive)?.let { !it.isString && it.content == "true" } == true

/** Целочисленное поле: число-примитив → Int (дробная часть отбрасывается);
 *  не-число/строка/отсутствует → null. */
fun JsonObject.int(key: String): Int? {
    val p = this[key] as? JsonPrimitive ?: return null
    // A quoted "25" is rejected here even though its content would parse.
    if (p.isString) return null
    // Content "25.9" fails toIntOrNull and is truncated via Double to 25; "1e10" clamps to
    // Int.MAX_VALUE; "true" gives null.
    return p.content.toIntOrNull() ?: p.content.toDoubleOrNull()?.toInt()
}

/** Объектное поле: JsonObject → он; массив/примитив/отсутствует → null. */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Строгое целочисленное поле: ТОЛЬКО не-строковый JsonPrimitive с целым содержимым —
 *  JsonPrimitive(25) ок; JsonPrimitive("25") (строка), true, дробное, Json-null, JsonObject → null. */
fun JsonObject.strictLong(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()

/** Массив поля: JsonArray → он; объект/примитив/отсутствует → null. */
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
