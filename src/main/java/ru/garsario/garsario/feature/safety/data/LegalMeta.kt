/*
 * Parses legal metadata from JSON; a blank or missing terms version rejects the whole object,
 * while blank document URLs fall back to defaults.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject

/** Версия условий + URL-и документов; пустые URL заменяются значениями по умолчанию. */
data class LegalMeta(val termsVersion: String, val urls: LegalUrls) {
    companion object {
        fun fromJson(j: JsonObject): LegalMeta? {
            val version = j.str("termsVersion")?.trim().orEmpty()
            // Versions made only of whitespace also end up here after trimming.
            if (version.isEmpty()) return null
            // A default LegalUrls supplies the value for each missing or blank URL.
            val d = LegalUrls()
            return LegalMeta(
                termsVersion = version,
                urls = LegalUrls(
                    terms = j.str("termsUrl")?.takeIf { it.isNotBlank() } ?: d.terms,
                    privacy = j.str("privacyUrl")?.takeIf { it.isNotBlank() } ?: d.privacy,
                    support = j.str("supportUrl")?.takeIf { it.isNotBlank() } ?: d.support,
                ),
            )
        }
    }
}
