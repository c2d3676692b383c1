package ru.garsario.garsario.core.update

/**
 * Redacted toString hides the OS version, channel and permissions from logs.
 */
data class InstallationStatus077(val osVersion: String?, val channel: String, val permissions: InstallationPermissions077) { override fun toString() = "InstallationStatus077(redacted)" }
