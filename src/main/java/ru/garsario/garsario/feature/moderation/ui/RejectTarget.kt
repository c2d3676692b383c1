package ru.garsario.garsario.feature.moderation.ui

import ru.garsario.garsario.feature.moderation.data.PendingContent
import ru.garsario.garsario.feature.moderation.data.PendingFamily

/** What a confirmed reject refers to: a pending family or a pending content item. */
internal sealed interface RejectTarget {
    /**
     * Data classes, so targets wrapping equal items compare equal.
     */
    data class OfFamily(val family: PendingFamily) : RejectTarget
    data class OfContent(val item: PendingContent) : RejectTarget
}
