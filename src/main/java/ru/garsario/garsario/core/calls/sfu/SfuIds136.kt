package ru.garsario.garsario.core.calls.sfu

private val ID = Regex("[A-Za-z0-9._:-]{1,128}")
private val UUID_TEXT = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

/** A room, call or user id on the SFU wire: 1 to 128 letters, digits or `._:-`. */
fun sfuId136(value: String): Boolean = ID.matches(value)

@JvmName("isSfuId136")
fun String.sfuId136(): Boolean = sfuId136(this)

/** A join attempt, generation or request id: a UUID in its text form. */
fun sfuUuid136(value: String): Boolean = UUID_TEXT.matches(value)

@JvmName("isSfuUuid136")
fun String.sfuUuid136(): Boolean = sfuUuid136(this)
