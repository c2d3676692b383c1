package ru.garsario.garsario.feature.auth.data

/** Link-QR states: Loading, Showing(qr), Done or Offline. */
sealed interface LinkState {
    data object Loading : LinkState
    /**
     * Data class equality means identical qr and expiry produce equal states.
     */
    data class Showing(val qr: String, val expiresAtMs: Long) : LinkState
    data object Done : LinkState
    data class Offline(val message: String) : LinkState
}
