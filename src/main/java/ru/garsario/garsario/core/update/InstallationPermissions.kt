/*
 * Holds the three permission states reported with an installation as plain strings, defaulting to
 * unknown; InstallationSnapshot.body() validates them before they are serialized.
 */
package ru.garsario.garsario.core.update

data class InstallationPermissions(
    val notifications: String = "unknown",
    val camera: String = "unknown",
    val microphone: String = "unknown",
) {
    /**
     * Any value outside the sets throws. Only notifications accepts provisional and ephemeral, and
     * only camera and microphone accept restricted.
     */
    fun validate() {
        // require throws IllegalArgumentException with its default message on the first value
        // outside its set.
        require(notifications in setOf("unknown", "notDetermined", "denied", "authorized", "provisional", "ephemeral", "unsupported"))
        listOf(camera, microphone).forEach { require(it in setOf("unknown", "notDetermined", "denied", "restricted", "authorized", "unsupported")) }
    }
    /**
     * Keeps the permission values out of logs that print this object.
     */
    override fun toString() = "InstallationPermissions(redacted)"
}
