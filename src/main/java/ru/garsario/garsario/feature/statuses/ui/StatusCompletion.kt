/*
 * Guards a status's completion callback against repeats.
 */
package ru.garsario.garsario.feature.statuses.ui

class StatusCompletion {
    private val done = mutableSetOf<String>()
    fun finish(id: String, current: String?, allowed: Boolean, next: () -> Unit) {
        // add returns false for an id already finished, so repeat calls for that id do nothing
        // until entered clears it.
        if (allowed && current == id && done.add(id)) next()
    }
    fun entered(id: String) { done.remove(id) }
}
