/*
 * Validates SFU wire identifiers with whole-string regexes, each as a plain function and as a
 * String extension.
 */
package ru.garsario.garsario.core.calls.sfu

private val ID = Regex("[A-Za-z0-9._:-]{1,128}")
private val UUID_TEXT = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

/** A room, call or user id on the SFU wire: 1 to 128 letters, digits or `._:-`. */
fun sfuId(value: String): Boolean = ID.matches(value)

/**
 * Without JvmName this would clash on the JVM with sfuId(String) above.
 */
@JvmName("isSfuId")
fun String.sfuId(): Boolean = sfuId(this)

/** A join attempt, generation or request id: a UUID in its text form. */
fun sfuUuid(value: String): Boolean = UUID_TEXT.matches(value)

@JvmName("isSfuUuid")
fun String.sfuUuid(): Boolean = sfuUuid(this)
