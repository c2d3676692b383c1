/*
 * Supplies the cache's current time as wall-clock milliseconds since the Unix epoch.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

internal object YouTubeCardCacheClock : YouTubeClock {

    override fun nowMs(): Long = System.currentTimeMillis()

}
