package ru.garsario.garsario.core.update

/**
 * Both optional fields default to null, so a bare result is valid.
 */
data class InstallationResponse(val result: InstallationResult, val retryAfterSeconds: Long? = null, val ack: InstallationAck? = null)
