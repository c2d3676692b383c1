package ru.garsario.garsario.core.calls.sfu

/**
 * Holds only the video entries of SfuSource; Audio is absent.
 */
enum class SfuVideoSource { Camera, Screen }
