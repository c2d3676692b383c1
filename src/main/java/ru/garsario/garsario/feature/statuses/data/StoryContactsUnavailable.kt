package ru.garsario.garsario.feature.statuses.data

/**
 * It carries no message or cause, so catch it by its type.
 */
class StoryContactsUnavailable : IllegalStateException()
