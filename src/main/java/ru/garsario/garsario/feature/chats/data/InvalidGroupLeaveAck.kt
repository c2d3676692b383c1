package ru.garsario.garsario.feature.chats.data

/**
 * Thrown for any rejected leave acknowledgement; it carries no message or cause.
 */
internal class InvalidGroupLeaveAck : Exception()
