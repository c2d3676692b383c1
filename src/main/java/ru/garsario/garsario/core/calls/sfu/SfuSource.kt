package ru.garsario.garsario.core.calls.sfu

/**
 * Audio has no counterpart in SfuVideoSource, which covers only video.
 */
enum class SfuSource { Audio, Camera, Screen }
