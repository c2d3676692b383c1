/*
 * Default terms, privacy and support links, each overridable when constructing an instance.
 */
package ru.garsario.garsario.feature.safety.data

data class LegalUrls(
    val terms: String = "https://app.example/legal/terms",
    val privacy: String = "https://app.example/legal/privacy",
    val support: String = "https://app.example/legal/support",
)
