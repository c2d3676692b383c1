/*
 * Keeps at most one snack as Compose state, so composables that read current recompose when show
 * replaces it or dismiss clears it.
 */
package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Host overlay-снек-бара ([MediaSnackPopup]). Держит единственный [MediaSnack] ([current]);
 * новый [show] затирает предыдущий.
 */
@Stable
class MediaSnackState {
    private var seq = 0L

    internal var current by mutableStateOf<MediaSnack?>(null)
        private set

    fun show(text: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        // The counter goes up before each snack is built, so two shows with the same text still
        // carry different ids.
        seq += 1
        current = MediaSnack(seq, text, actionLabel, onAction)
    }

    fun dismiss() {
        current = null
    }
}
