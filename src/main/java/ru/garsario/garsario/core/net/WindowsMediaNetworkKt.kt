/*
 * Turns native interface data and cost snapshots into AutoNetwork values. mediaBearer reads a
 * bearer flag byte and an interface type from fixed offsets of a native row and leaves the cost
 * unset. classifyMediaCost returns OFFLINE only when connectivity is explicitly false. Otherwise
 * every hardware path needs a cost with known bits, and all of them must map to the same class.
 */
package ru.garsario.garsario.core.net

import com.sun.jna.Pointer
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoNetwork

/** Reads the bearer flags and interface type from a native interface row. */
fun mediaBearer(row: Pointer): MediaConnectionCost {
    // Masking with 0xff gives the byte as 0 to 255. A stored -1 becomes 255, which has bit 0x02
    // set and so is not hardware.
    val flags = row.getByte(1_152).toInt() and 0xff
    // Hardware needs bit 0x01 set and bit 0x02 clear.
    val hardware = flags and 0x01 != 0 && flags and 0x02 == 0
    // The interface type matters only for hardware rows; for any other row mobile stays false.
    val interfaceType = row.getInt(1_128)
    // With a null cost, classifying a snapshot containing this path yields UNKNOWN.
    return MediaConnectionCost(
        hardware = hardware,
        cost = null,
        mobile = hardware &&
            (interfaceType == 243 || interfaceType == 244),
    )
}

/** Classifies a media cost snapshot; anything ambiguous yields UNKNOWN. */
fun classifyMediaCost(snapshot: MediaCostSnapshot): AutoNetwork {
    when (snapshot.connectedToInternet) {
        false -> return AutoNetwork.OFFLINE
        true -> Unit
        null -> return AutoNetwork.UNKNOWN
    }
    // Non-hardware paths are dropped here, so their cost bits never affect the result.
    val hardwarePaths = snapshot.connections.filter { it.hardware }
    if (hardwarePaths.isEmpty()) return AutoNetwork.UNKNOWN
    // The return inside map leaves classifyMediaCost as a whole at the first path that fails a
    // check.
    val results = hardwarePaths.map { path ->
        val cost = path.cost ?: return AutoNetwork.UNKNOWN
        // Any bit outside 0xf0007 makes the result UNKNOWN.
        if (cost and 0xf0007.inv() != 0) {
            return AutoNetwork.UNKNOWN
        }
        when (cost and 0xffff) {
            // A low value of 0 passes this check but still ends as UNKNOWN below, unless bit
            // 0x40000 makes it ROAMING.
            0, 1, 2, 4 -> Unit
            else -> return AutoNetwork.UNKNOWN
        }
        // Bit 0x40000 gives ROAMING whatever the low value.
        if (cost and 0x40000 != 0) {
            AutoNetwork.ROAMING
        } else when (cost and 0xffff) {
            // Value 1 is WIFI only off mobile paths with no 0xb0000 bit.
            1 ->
                if (!path.mobile && cost and 0xb0000 == 0) {
                    // Examples: 0x00001 on a non-mobile path gives WIFI, 0x10001 gives MOBILE
                    // because 0x10000 falls within 0xb0000, and 0x40002 gives ROAMING.
                    AutoNetwork.WIFI
                } else {
                    AutoNetwork.MOBILE
                }
            2,
            4,
            -> AutoNetwork.MOBILE
            else -> AutoNetwork.UNKNOWN
        }
    }.distinct()
    // Hardware paths must agree; e.g. WIFI plus MOBILE gives UNKNOWN.
    return if (results.size == 1) results.single() else AutoNetwork.UNKNOWN
}
