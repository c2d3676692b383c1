/*
 * Declares the two role values, Publisher and Subscriber, used within this package.
 */
package ru.garsario.garsario.core.calls.sfu

enum class SfuRole { Publisher, Subscriber }
