/*
 * Makes the suspending loadAutumnAssets call usable through an invoke operator.
 */
package ru.garsario.garsario.ui.wallpaper

import kotlinx.coroutines.CoroutineScope

private class AutumnAssetsLoader {
    suspend operator fun invoke(scope: CoroutineScope) = loadAutumnAssets()
}
