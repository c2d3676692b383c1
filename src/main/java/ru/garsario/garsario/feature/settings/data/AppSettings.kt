package ru.garsario.garsario.feature.settings.data

/**
 * Client tuning values: the heritage image background and the pacing and
 * expiry of the status viewer. The defaults (5s/24h) are a fallback.
 */
data class AppSettings(
    val heritageImageUrl: String? = null,
    val statusPhotoSeconds: Int = 5,
    val statusTtlHours: Int = 24,
)
