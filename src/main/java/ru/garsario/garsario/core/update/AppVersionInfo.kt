package ru.garsario.garsario.core.update

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.config.AppConfig

/**
 * Сведения о доступной версии приложения: код [versionCode] и имя [versionName] версии,
 * ссылка на скачивание APK [url], заметки к релизу [notes], признак [mandatory]
 * и ссылки на сборки под отдельные ABI [abiUrls].
 */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String = "",
    val url: String? = null, // null — скачивать нечего
    val notes: String = "",
    val mandatory: Boolean = false,
    val abiUrls: Map<String, String> = emptyMap(),
) {
    /**
     * Ссылка на сборку для первого ABI из [supportedAbis], для которого она есть в [abiUrls];
     * если такой нет — общий [url].
     */
    @Suppress("unused")
    fun downloadUrl(supportedAbis: List<String>): String? =
        supportedAbis.firstNotNullOfOrNull { abiUrls[it] } ?: url

    /**
     * Пора ли предложить обновление: есть ссылка [url] и [versionCode] выше установленного [currentCode].
     */
    fun isNewerThan(currentCode: Int): Boolean =
        url != null && versionCode > currentCode

    /** Заголовок предложения обновиться, с именем версии, если оно известно. */
    val offerTitle: String
        get() = if (versionName.isNotEmpty()) "Доступно обновление $versionName" else "Доступно обновление"

    /** Текст предложения: заметки к релизу (если есть) и пояснение [HOW_IT_WORKS]. */
    val offerText: String
        get() = "${if (notes.isNotEmpty()) "$notes\n\n" else ""}$HOW_IT_WORKS"

    companion object {
        /**
         * Always the last paragraph of offerText, after the notes if there are any.
         */
        const val HOW_IT_WORKS =
            "Нажмите «Обновить»: HEON сам скачает новую версию, установит её и " +
                "откроется заново — ничего нажимать не нужно, переписка сохранится."

        /**
         * Missing or non-numeric versionCode gives 0, as does a fraction: 12.0 gives 12, 12.5
         * gives 0. Values clamp to 0..Int.MAX_VALUE, so -5 gives 0 and 3000000000 gives
         * 2147483647. For mandatory, only an unquoted JSON boolean counts, so "true" in quotes
         * gives false.
         */
        fun fromJson(j: JsonObject): AppVersionInfo = AppVersionInfo(
            versionCode = (j["versionCode"] as? JsonPrimitive)
                // дробное число принимается, только если у него нет дробной части
                ?.let { it.longOrNull ?: it.doubleOrNull?.let { d -> if (d % 1.0 == 0.0) d.toLong() else null } }
                ?.coerceIn(0L, Int.MAX_VALUE.toLong())
                ?.toInt() ?: 0,
            versionName = j.text("versionName"),

            url = AppConfig.mediaUrl((j["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content),
            notes = j.text("notes"),
            mandatory = (j["mandatory"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true,
            abiUrls = abiUrlsOf(j["abiUrls"]),
        )

        /**
         * Разбирает объект `abi → ссылка`. Пустые ключи, значения не-строки и ссылки, которые
         * [AppConfig.mediaUrl] не принял, пропускаются; если это не объект — пустой словарь.
         */
        private fun abiUrlsOf(e: JsonElement?): Map<String, String> {
            val obj = e as? JsonObject ?: return emptyMap()
            val out = mutableMapOf<String, String>()
            for ((abi, v) in obj) {
                if (abi.isBlank()) continue
                // Unlike the top-level url, these links are trimmed before mediaUrl sees them. A
                // non-string value reaches mediaUrl as null.
                val url = (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
                // The key is kept only when mediaUrl returns non-null.
                AppConfig.mediaUrl(url)?.let { out[abi] = it }
            }
            return out
        }

        /**
         * A JSON null or a nested object or array gives "". A number or boolean gives its literal
         * text.
         */
        private fun JsonObject.text(key: String): String =
            (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
    }
}
