package ru.garsario.garsario.core.update

/**
 * Both optional fields default to null, so a bare result is valid.
 */
data class InstallationResponse077(val result: InstallationResult077, val retryAfterSeconds: Long? = null, val ack: InstallationAck077? = null)
