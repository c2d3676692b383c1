/*
 * Names the two capture actions, Save and Chat.
 */
package ru.garsario.garsario.feature.calls.screen

internal enum class CallCaptureAction { Save, Chat }
