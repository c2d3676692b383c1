package ru.garsario.garsario.core.net

import com.sun.jna.Pointer
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoNetwork090

/** Reads the bearer flags and interface type from a native interface row. */
fun mediaBearer090(row: Pointer): MediaConnectionCost090 {
    val flags = row.getByte(1_152).toInt() and 0xff
    // Hardware needs bit 0x01 set and bit 0x02 clear.
    val hardware = flags and 0x01 != 0 && flags and 0x02 == 0
    val interfaceType = row.getInt(1_128)
    // With a null cost, classifying a snapshot containing this path yields UNKNOWN.
    return MediaConnectionCost090(
        hardware = hardware,
        cost = null,
        mobile = hardware &&
            (interfaceType == 243 || interfaceType == 244),
    )
}

/** Classifies a media cost snapshot; anything ambiguous yields UNKNOWN. */
fun classifyMediaCost090(snapshot: MediaCostSnapshot090): AutoNetwork090 {
    when (snapshot.connectedToInternet) {
        false -> return AutoNetwork090.OFFLINE
        true -> Unit
        null -> return AutoNetwork090.UNKNOWN
    }
    val hardwarePaths = snapshot.connections.filter { it.hardware }
    if (hardwarePaths.isEmpty()) return AutoNetwork090.UNKNOWN
    val results = hardwarePaths.map { path ->
        val cost = path.cost ?: return AutoNetwork090.UNKNOWN
        // Any bit outside 0xf0007 makes the result UNKNOWN.
        if (cost and 0xf0007.inv() != 0) {
            return AutoNetwork090.UNKNOWN
        }
        when (cost and 0xffff) {
            0, 1, 2, 4 -> Unit
            else -> return AutoNetwork090.UNKNOWN
        }
        // Bit 0x40000 gives ROAMING whatever the low value.
        if (cost and 0x40000 != 0) {
            AutoNetwork090.ROAMING
        } else when (cost and 0xffff) {
            // Value 1 is WIFI only off mobile paths with no 0xb0000 bit.
            1 ->
                if (!path.mobile && cost and 0xb0000 == 0) {
                    AutoNetwork090.WIFI
                } else {
                    AutoNetwork090.MOBILE
                }
            2,
            4,
            -> AutoNetwork090.MOBILE
            else -> AutoNetwork090.UNKNOWN
        }
    }.distinct()
    // Hardware paths must agree; e.g. WIFI plus MOBILE gives UNKNOWN.
    return if (results.size == 1) results.single() else AutoNetwork090.UNKNOWN
}
