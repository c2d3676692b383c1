/*
 * Bundles the requested ids, activity and connection flags, account and blocked ids.
 */
package ru.garsario.garsario.feature.chats.data

internal data class PresenceDemand(
    val ids: Set<String>,
    val active: Boolean,
    val connected: Boolean,
    val account: String?,
    val blocked: Set<String>
)
