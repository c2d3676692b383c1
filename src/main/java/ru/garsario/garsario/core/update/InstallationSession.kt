package ru.garsario.garsario.core.update

/**
 * Redacted toString keeps the bearer and owner key out of logs.
 */
data class InstallationSession(val ownerKey: String, val loginEpoch: Long, val confirmationRevision: Long, val bearer: String) { override fun toString() = "InstallationSession(redacted)" }
