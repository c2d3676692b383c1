/*
 * Turns one raw search-global JSON object into a GlobalPage. It checks the scope, maps the items
 * array to GlobalHit values with their matched categories, and reads the next cursor and the scan
 * flag. A wrong scope, a missing items array or one item without a valid string createdAt throws,
 * so the caller gets one failure for the whole response. Non-object items and items that
 * MessageSearchHit.fromJson rejects are skipped.
 */
package ru.garsario.garsario.feature.chats.ui.list

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import ru.garsario.garsario.feature.chats.ui.search.MessageSearchHit

// Один разобранный ответ `/chats/search-global`: строки `chat-messages`, следующий
// курсор и флаг неполного сканирования. Несуществующие категории просто отбрасываем; «без метки» тоже
// остаётся результатом → пустой набор.
internal data class GlobalPage(
    val items: List<GlobalHit>,
    val cursor: String?,
    val scanIncomplete: Boolean = false,
) {
    companion object {
        fun parse(json: JsonObject): GlobalPage {
            val scope = (json["scope"] as? JsonPrimitive)?.content
            // A missing or different scope also fails here with IllegalArgumentException, so only
            // chat-messages pages are ever parsed.
            require(scope == "chat-messages") { "Неподдерживаемый ответ поиска" }
            // A missing or non-array items field is an error, not an empty page.
            val array = json["items"] as? JsonArray
                ?: error("Сервер не вернул результаты поиска")
            // Non-object entries are silently skipped, but one row with a missing or malformed
            // createdAt fails the whole page.
            val hits = array.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                // Строка без даты — ошибка всего ответа; поддельное время не подставляем.
                (obj["createdAt"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content?.let { Instant.parse(it) }
                    ?: error("Нет даты результата")
                // The date check runs first, so even a row fromJson would reject still needs a
                // valid createdAt. The parsed Instant is only validated, not kept.
                val message = MessageSearchHit.fromJson(obj) ?: return@mapNotNull null
                // A hit without a categories array gets an empty list. So does one whose entries
                // are all unknown, for example ["x"] gives [].
                val cats = (obj["categories"] as? JsonArray)
                    ?.mapNotNull { c ->
                        SearchCategory.entries.firstOrNull {
                            // Categories with a null wire never match. Unknown strings and
                            // non-primitive entries are dropped.
                            it.wire != null && it.wire == (c as? JsonPrimitive)?.content
                        }
                    }
                    ?: emptyList()
                GlobalHit(message, cats)
            }
            // The cursor must be a non-blank string. A number, a blank string or a missing field
            // gives null, which ends paging.
            val cursor = (json["nextCursor"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
            // An absent or non-boolean value reads as false.
            val incomplete = (json["scanIncomplete"] as? JsonPrimitive)?.booleanOrNull == true
            return GlobalPage(hits, cursor, incomplete)
        }
    }
}
