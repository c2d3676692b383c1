package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Turn a snapshot Flow into a per-field one: missing snapshot or key ⇒ [fallback]. */
internal class FieldMappedCollector<T>(
    private val downstream: FlowCollector<T>,
    private val read: (Preferences) -> T?,
    private val fallback: T,
) : FlowCollector<Preferences?> {
    override suspend fun emit(value: Preferences?) {
        // A missing snapshot and a read returning null both yield fallback.
        downstream.emit(value?.let(read) ?: fallback)
    }
}
