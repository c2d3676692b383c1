/*
 * Thread-safe store of channel headers keyed by account and channel id. With a null account, reads
 * return null and writes or removals do nothing.
 */
package ru.garsario.garsario.feature.channels

import java.util.concurrent.ConcurrentHashMap

internal class AccountChannelHeaders {
    private val values = ConcurrentHashMap<Pair<String, String>, ChannelHeader>()

    operator fun get(account: String?, id: String): ChannelHeader? =
        account?.let { values[it to id] }

    fun put(account: String?, header: ChannelHeader) {
        if (account != null) values[account to header.id] = header
    }

    fun remove(account: String?, id: String) {
        if (account != null) values.remove(account to id)
    }

    fun clear() {
        values.clear()
    }
}
