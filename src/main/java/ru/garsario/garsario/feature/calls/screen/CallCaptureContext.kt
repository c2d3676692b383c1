/*
 * Bundles the user, room and call ids for one capture.
 */
package ru.garsario.garsario.feature.calls.screen

internal data class CallCaptureContext(val userId: String, val roomId: String, val callId: String)
