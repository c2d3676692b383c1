/*
 * Lets a lambda or the native reader supply cost snapshots.
 */
package ru.garsario.garsario.core.net

/**
 * This is a single-method interface, so a lambda can supply the snapshot.
 */
fun interface MediaCostReader {
    fun read(): MediaCostSnapshot
}
