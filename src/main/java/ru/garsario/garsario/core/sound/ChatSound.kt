/*
 * Each constant's file is loaded by ChatSounds from the classpath.
 */
package ru.garsario.garsario.core.sound

/** Chat sounds, each a file in `resources/sounds/`. */
enum class ChatSound(val file: String) {
    Sent("sent.wav"),
}
