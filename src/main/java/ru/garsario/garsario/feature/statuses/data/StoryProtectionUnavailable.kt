package ru.garsario.garsario.feature.statuses.data

/**
 * The server did not confirm the protected story format. It has no message or cause.
 */
class StoryProtectionUnavailable : IllegalStateException()
