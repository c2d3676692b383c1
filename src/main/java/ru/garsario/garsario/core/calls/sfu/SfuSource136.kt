package ru.garsario.garsario.core.calls.sfu

/**
 * Audio has no counterpart in SfuVideoSource136, which covers only video.
 */
enum class SfuSource136 { Audio, Camera, Screen }
