package ru.garsario.garsario.core.calls.sfu

/**
 * Holds only the video entries of SfuSource136; Audio is absent.
 */
enum class SfuVideoSource136 { Camera, Screen }
