package ru.garsario.garsario.feature.calls.screen.invite

/**
 * Lazy-column item-content-type slot: returns the `contentType` of the item at [index].
 */
class InviteItemContentType(
    private val contentType: (InvitePerson) -> Any?,
    private val items: List<InvitePerson>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
