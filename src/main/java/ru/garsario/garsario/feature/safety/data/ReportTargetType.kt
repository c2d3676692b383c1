/*
 * Kinds of reportable content, each with the code used by the API.
 */
package ru.garsario.garsario.feature.safety.data

/** Тип контента в жалобе. */
enum class ReportTargetType(
    val api: String,
) {
    Message("message"),
    Status("status"),
    Post("post"),
    Comment("comment"),
    User("user"),
}
