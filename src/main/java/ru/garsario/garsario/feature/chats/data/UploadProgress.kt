package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.ranges.coerceIn

/**
 * In-memory media upload progress: a 0..1 fraction per key.
 */
@Singleton
class UploadProgress @Inject constructor() {

    private val _state = MutableStateFlow<Map<String, Float>>(emptyMap())

    /** Read-only view of the fractions by key. */
    val state: StateFlow<Map<String, Float>> = _state.asStateFlow()

    /** Record `key`'s progress. An unknown total is ignored rather than faked. */
    fun report(key: String, sent: Long, total: Long) {
        // A null fraction (total ≤ 0) leaves any existing entry for the key unchanged.
        fraction(sent, total)?.let { f ->
            // Publish only when the integer percentage actually moves.
            _state.update { m ->
                val old = m[key]
                // The first report for a key is always stored. After that, 0.421 followed by 0.428
                // both give 42 and the map stays as is, while 0.43 gives 43 and replaces it.
                if (old != null && (f * 100).toInt() == (old * 100).toInt()) m else m + (key to f)
            }
        }
    }

    /** Drop `key`'s entry. */
    fun clear(key: String) = _state.update { it - key }

    companion object {
        /**
         * Clamped 0..1 fraction. Null only when [total] is not positive.
         */
        fun fraction(sent: Long, total: Long): Float? =
            if (total <= 0) null else (sent.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
    }
}
