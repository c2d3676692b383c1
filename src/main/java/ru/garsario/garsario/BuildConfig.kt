/*
 * Fixed build constants; main logs the version name and code at startup.
 */
package ru.garsario.garsario

object BuildConfig {
    const val VERSION_NAME = "1.12.0"
    const val VERSION_CODE = 281
    const val PLATFORM = "windows"
}
