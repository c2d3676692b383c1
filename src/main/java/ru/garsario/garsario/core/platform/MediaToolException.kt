/*
 * Exception type that carries only a message.
 */
package ru.garsario.garsario.core.platform

class MediaToolException(message: String) : Exception(message)
