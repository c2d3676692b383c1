package ru.garsario.garsario.feature.statuses.data

/**
 * It has no message or cause, so callers can tell it apart only by type.
 */
class StoryContactsResponseInvalid : IllegalStateException()
