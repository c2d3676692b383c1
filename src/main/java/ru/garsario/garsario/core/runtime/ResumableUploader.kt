package ru.garsario.garsario.core.runtime

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 256 KiB, which is 262144 bytes.
 */
private const val CHUNK_071 = 256 * 1024

/**
 * Lowercase hex SHA-256, 64 characters.
 */
fun hash071(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * For size 600000, offsets 262144 and 600000 pass, but 300000 fails.
 */
fun validOffset071(offset: Long, size: Long, chunk: Int): Boolean =
    chunk == CHUNK_071 && offset in 0..size && (offset == size || offset % chunk == 0L)

/**
 * A string "1" or "true" is rejected. Both values must be JSON number and boolean literals.
 */
fun enabled071(raw: JsonObject, key: String): Boolean =
    (raw["schema"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull == 1 &&
        ((raw["flags"] as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
