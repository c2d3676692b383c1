/*
 * Defines a distinct exception type, usable only inside its module.
 */
package ru.garsario.garsario.feature.statuses.data

/**
 * Has no message or cause; callers can tell it apart only by its type.
 */
internal class StoryPublicationUnconfirmed : IllegalStateException()
