/*
 * Filters out repeated message ids per owner and epoch. Up to 512 recent ids are kept in insertion
 * order, and all access happens under the instance lock.
 */
package ru.garsario.garsario.core.push

/**
 * Owner+epoch scoped message-id dedup.
 * A new owner or epoch clears the set.
 */
internal class MentionNoticeGate {
    private var owner: String? = null
    /**
     * A null owner together with -1 forces the first call to reset and adopt its owner and epoch.
     */
    private var epoch: Long = -1
    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun accept(owner: String, epoch: Long, messageId: String?): Boolean {
        if (this.owner != owner || this.epoch != epoch) {
            seen.clear()
            this.owner = owner
            this.epoch = epoch
        }
        // Null or blank ids are never accepted, and a repeat within the same owner and epoch
        // returns false.
        if (messageId.isNullOrBlank() || !seen.add(messageId)) return false
        // Once the set exceeds 512, the oldest id is evicted, so a much older id is accepted
        // again.
        if (seen.size > 512) seen.remove(seen.first())
        // Returning true means the id was new in this scope and has been recorded.
        return true
    }
}
