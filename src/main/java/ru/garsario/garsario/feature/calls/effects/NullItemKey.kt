/*
 * A key function that returns null for every tile.
 */
package ru.garsario.garsario.feature.calls.effects

private object NullItemKey : (EffectTile) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: EffectTile): Any? = null
}
