/*
 * Exposes one field of a nullable snapshot flow as its own flow, falling back to a default when
 * the field is absent.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FieldMappedFlow<T>(
    private val upstream: Flow<Preferences?>,
    private val read: (Preferences) -> T?,
    private val fallback: T,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Each collector subscribes upstream anew, with its own mapping collector.
        upstream.collect(FieldMappedCollector(collector, read, fallback))
    }
}
