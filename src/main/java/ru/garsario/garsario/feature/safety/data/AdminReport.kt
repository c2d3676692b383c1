package ru.garsario.garsario.feature.safety.data

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.util.HumanDate

/**
 * Админ: жалоба с разрешёнными именами и превью цели.
 *
 * Поля корня: `id, targetType, targetId, reason, comment, createdAt, preview`; также
 * принимаются `targetText`/`targetAuthor`. Имена берутся из объектов `reporter`/`author`/`target`,
 * если они пришли; иначе из плоских полей, а для отправителя — fallback "Пользователь".
 */
data class AdminReport(
    val id: String,
    val targetType: String,      // post | user | comment | message | status
    val targetId: String,
    val reason: ReportReason?,
    val reasonRaw: String,       // сырое значение для отображения, если enum неизвестен
    val comment: String?,        // свободный текст пользователя, может быть null
    val createdAt: Instant?,
    val reporterName: String,    // fallback "Пользователь"
    val authorName: String?,     // автор цели, если известен
    val preview: String?,        // текстовое превью цели
) {
    /** "Статус" / "Запись в ленте" / "Пользователь" / "Комментарий" / "Сообщение". */
    val targetLabel: String
        get() = when (targetType) {
            "post" -> "Запись в ленте"
            "comment" -> "Комментарий"
            "message" -> "Сообщение"
            "user" -> "Пользователь"
            "status" -> "Статус"
            else -> targetType.ifEmpty { "Контент" }
        }

    /**
     * The enum label wins; an unrecognised value is shown raw.
     */
    val reasonLabel: String
        get() = reason?.label ?: reasonRaw.ifEmpty { "Без причины" }

    companion object {
        fun fromJson(j: JsonObject): AdminReport? {
            // A report without an id yields null, and listFrom then drops it.
            val id = j.str("id") ?: return null
            // An object under preview takes precedence over target as the source of text and
            // author.
            val target = (j["preview"] as? JsonObject) ?: (j["target"] as? JsonObject)
            // A flat preview string wins; otherwise the target's text, caption, title, then name
            // are tried, and finally targetText.
            val text = j.str("preview")
                ?: target?.let { it.str("text") ?: it.str("caption") ?: it.str("title") ?: it.str("name") }
                ?: j.str("targetText")
            // For user reports with no explicit author, the reported target object itself is the
            // person named.
            val author = (j["targetAuthor"] as? JsonObject)
                ?: (j["author"] as? JsonObject)
                ?: (target?.get("author") as? JsonObject)
                ?: (target?.get("sender") as? JsonObject)
                ?: (if (j.str("targetType") == "user") target else null)
            // A missing reason is kept as an empty string; reasonLabel then shows "Без причины"
            // when the enum is null.
            val reasonRaw = j.str("reason") ?: ""
            return AdminReport(
                id = id,
                targetType = j.str("targetType") ?: "",
                targetId = j.str("targetId") ?: "",
                reason = ReportReason.fromApi(reasonRaw),
                reasonRaw = reasonRaw,
                comment = j.str("comment")?.takeIf { it.isNotBlank() },
                createdAt = HumanDate.parseServerDate(j["createdAt"]),
                reporterName = (j["reporter"] as? JsonObject)?.personName()
                    ?: j.str("reporterName") ?: "Пользователь",
                authorName = author?.personName() ?: j.str("authorName") ?: j.str("targetAuthorName"),
                preview = text?.takeIf { it.isNotBlank() },
            )
        }

        /** Принимает голый массив либо обёрнутый `{ items | reports | data: [] }`. */
        fun listFrom(root: JsonElement): List<AdminReport> {
            // Wrapper keys are tried in the order items, reports, data; any other shape gives an
            // empty list.
            val a = root as? JsonArray
                ?: (root as? JsonObject)?.let {
                    (it["items"] as? JsonArray) ?: (it["reports"] as? JsonArray) ?: (it["data"] as? JsonArray)
                }
                ?: return emptyList()
            // Non-object elements and entries without an id are skipped rather than failing the
            // whole list.
            return a.mapNotNull { (it as? JsonObject)?.let(AdminReport::fromJson) }
        }
    }
}
