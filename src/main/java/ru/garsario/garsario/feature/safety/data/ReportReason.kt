/*
 * Report reasons, each pairing an API code with a Russian display label.
 */
package ru.garsario.garsario.feature.safety.data

/** Причина жалобы. */
enum class ReportReason(
    val api: String,
    val label: String,
) {
    Spam("spam", "Спам"),
    Abuse("abuse", "Оскорбления или угрозы"),
    Nudity("nudity", "Непристойный контент"),
    Violence("violence", "Насилие"),
    Hate("hate", "Разжигание ненависти"),
    Other("other", "Другое"),
    ;

    companion object {
        /**
         * Returns null for null or unknown codes, since matching is exact and case-sensitive.
         */
        fun fromApi(v: String?): ReportReason? = entries.firstOrNull { it.api == v }
    }
}
