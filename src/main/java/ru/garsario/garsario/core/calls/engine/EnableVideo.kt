/*
 * Delegates straight to enableVideoNow and returns its result.
 */
package ru.garsario.garsario.core.calls.engine

suspend fun GroupCallEngine.enableVideo() = enableVideoNow()
