/*
 * Models the update prompt's states: an offer holding version info, download progress with a slow
 * flag, or installing.
 */
package ru.garsario.garsario.core.update

sealed interface UpdatePrompt {
    data class Offer(val info: AppVersionInfo) : UpdatePrompt
    data class Downloading(val progress: Double, val slowVpn: Boolean = false) : UpdatePrompt
    data object Installing : UpdatePrompt
}
