/*
 * Plain exception type that carries only a message and no cause.
 */
package ru.garsario.garsario.core.calls.engine

class RtcException(message: String) : Exception(message)
