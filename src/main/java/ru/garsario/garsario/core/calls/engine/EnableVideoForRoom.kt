/*
 * Behaves the same as enableVideo, since both delegate to enableVideoNow.
 */
package ru.garsario.garsario.core.calls.engine

suspend fun GroupCallEngine.enableVideoForRoom() = enableVideoNow()
