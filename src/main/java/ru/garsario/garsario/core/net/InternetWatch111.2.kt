package ru.garsario.garsario.core.net

import com.sun.jna.Pointer
import java.security.MessageDigest

fun unknownInternet111() = NetworkSnapshot111(null, null, null)

/**
 * When no zero-length route remains and no family has both /1 halves, this returns present false
 * with no path id.
 */
fun decodeRoutes111(
    table: Pointer,
    salt: ByteArray,
    interfaceUp: (Long) -> Boolean,
): NetworkSnapshot111 {
    // The bound stops a corrupt header from driving reads far past the table.
    val count = table.getInt(0).also { require(it in 0..16384) }
    var present = false
    val split = mutableMapOf<Int, MutableSet<Int>>()
    val signatures = mutableListOf<String>()
    val interfaces = mutableMapOf<Long, Boolean>()
    // Rows are 104 bytes each and start after an 8-byte header.
    for (index in 0 until count) {
        val row = table.share(8L + index * 104L)
        val family = row.getShort(12L).toInt() and 0xffff
        require(family == 2 || family == 23)
        val prefix = row.getByte(40L).toInt() and 0xff
        require(prefix <= if (family == 2) 32 else 128)
        if (row.getInt(76L) == 0 || row.getByte(92L).toInt() != 0) continue
        val interfaceLuid = row.getLong(0L)
        // Each interface is queried once per table, and later rows reuse the cached answer.
        val isUp = interfaces.getOrPut(interfaceLuid) { interfaceUp(interfaceLuid) }
        if (!isUp) continue
        if (prefix == 0) present = true
        if (prefix == 1) {
            val destination = row.getByteArray(12L + if (family == 2) 4 else 8, if (family == 2) 4 else 16)
            // Two /1 routes (0/1 and 128/1) together cover the whole address space.
            if (destination.drop(1).all { it == 0.toByte() } && destination[0].toInt() and 0x7f == 0) {
                // Records the high bit, 0 or 128, so a family counts as split only with both
                // values.
                split.getOrPut(family) { mutableSetOf() } += destination[0].toInt() and 0x80
            }
        }
        // Each row becomes a salted hex signature, and the same row and salt always give the same
        // string.
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(salt)
            update(row.getByteArray(0, 12))
            update(family.toByte())
            update(prefix.toByte())
            for (offset in listOf(12L, 44L)) {
                require((row.getShort(offset).toInt() and 0xffff) == family)
                update(row.getByteArray(offset + if (family == 2) 4 else 8, if (family == 2) 4 else 16))
                if (family == 23) update(row.getByteArray(offset + 24, 4))
            }
            update(row.getByteArray(84L, 4))
        }.digest().joinToString(separator = "", transform = { "%02x".format(it.toInt() and 0xff) })
        signatures += digest
    }
    val coveringRoute = present || split.values.any { it.size == 2 }
    if (!coveringRoute) return NetworkSnapshot111(null, false, null)
    val overall = MessageDigest.getInstance("SHA-256")
    // Deduplicating and sorting makes the path id independent of row order and repeated rows.
    signatures.distinct().sorted().forEach { overall.update(it.toByteArray(Charsets.US_ASCII)) }
    return NetworkSnapshot111(overall.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }, true, null)
}
