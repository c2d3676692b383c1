package ru.garsario.garsario.feature.calls.screen.invite

/**
 * Lazy-column item-key slot: returns the `key` computed by the caller for the item at [index].
 */
class InviteItemKey(
    private val key: (InvitePerson) -> Any,
    private val items: List<InvitePerson>,
) : (Int) -> Any {
    /**
     * Keys must be unique within the list; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
