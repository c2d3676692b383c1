/*
 * Names the byte layout of the native route table (an 8-byte header, then 104-byte rows) and the
 * field offsets that decodeRoutes reads.
 */
package ru.garsario.garsario.core.net

/**
 * These are const vals, so callers inline them and must be recompiled after any change.
 */
object InternetAbi {
    const val TABLE_ROWS = 8L
    const val ROUTE_SIZE = 104L
    const val PREFIX = 12L
    const val PREFIX_LENGTH = 40L
    const val NEXT_HOP = 44L
    const val VALID_LIFETIME = 76L
    const val METRIC = 84L
    const val LOOPBACK = 92L
    const val IF_OPER_STATUS = 1156L
}
