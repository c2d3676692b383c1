/*
 * An immutable value holding a sequence number and two instants.
 */
package ru.garsario.garsario.core.update

import java.time.Instant

data class InstallationAck(
    val sequence: Long,
    val reportedAt: Instant,
    val freshUntil: Instant,
)
