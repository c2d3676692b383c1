/*
 * Click handler that passes the given link to copyContent when invoked.
 */
package ru.garsario.garsario.feature.channels

internal class CopyLinkAction(
    private val context: Unit, private val link: String,
) : () -> Unit {
    override fun invoke() = copyContent(context, link)
}
