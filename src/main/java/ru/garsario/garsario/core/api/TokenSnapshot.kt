package ru.garsario.garsario.core.api

/**
 * Снимок пары токенов с меткой эпохи. Не для лога: [access]/[refresh] в
 * [toString] не выводятся. Равенство снимков означает, что пара не менялась.
 */
data class TokenSnapshot(
    val access: String?,
    val refresh: String?,
    val epoch: Long,
) {
    /**
     * Equality still compares access and refresh; only the printed text hides them.
     */
    override fun toString() = "TokenSnapshot(epoch=$epoch)"
}
