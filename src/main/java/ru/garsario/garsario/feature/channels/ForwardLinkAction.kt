/*
 * Forwards "name\nlink" via forwardContent; a null channel leaves the name empty.
 */
package ru.garsario.garsario.feature.channels

internal class ForwardLinkAction(
    private val context: Unit,
    private val channel: HeonChannel?,
    private val link: String,
) : () -> Unit {
    override fun invoke() = forwardContent(context, "${channel?.name.orEmpty()}\n$link")
}
