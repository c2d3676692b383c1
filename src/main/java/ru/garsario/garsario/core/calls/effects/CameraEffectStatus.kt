/*
 * Lifecycle states reported for camera effects; select resets the status to Off.
 */
package ru.garsario.garsario.core.calls.effects

enum class CameraEffectStatus { Off, Preparing, Active, Unavailable }
