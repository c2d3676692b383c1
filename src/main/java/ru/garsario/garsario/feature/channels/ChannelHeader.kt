/*
 * Display data for one channel: name, optional avatar, subscriber count.
 */
package ru.garsario.garsario.feature.channels

data class ChannelHeader(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val subscribers: Int,
)
