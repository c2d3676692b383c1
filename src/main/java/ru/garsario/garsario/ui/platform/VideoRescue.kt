/*
 * Suspends until a video source string yields another string or null.
 */
package ru.garsario.garsario.ui.platform

interface VideoRescue {
    suspend fun rescue(source: String): String?
}
