/*
 * Enumerates connection kinds: Wi-Fi, mobile, roaming, unknown and offline.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload

enum class AutoNetwork { WIFI, MOBILE, ROAMING, UNKNOWN, OFFLINE }
