/*
 * Defers rejection of content: invoking it only sets confirm to an OfContent target, and the
 * actual decision is left to whatever observes that state.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.moderation.data.PendingContent

/** «Отклонить» контент -> открыть диалог подтверждения ([RejectTarget.OfContent]). */
internal class RejectContentAction(
    private val content: PendingContent,
    private val confirm: MutableState<RejectTarget?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = RejectTarget.OfContent(content)
    }
}
