/*
 * Declares one non-suspending read, which a lambda can implement, that returns a NetworkSnapshot.
 */
package ru.garsario.garsario.core.net

fun interface InternetReader { fun read(): NetworkSnapshot }
