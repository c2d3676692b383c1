/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.calls.screen.invite

private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
