package ru.garsario.garsario.feature.chats.ui.media.view

/**
 * Upload state of an attachment; [fraction] is the progress, or null when it
 * is not known.
 */
class Upload(val fraction: Float?)
