/*
 * Provides proximity control on desktop as a no-op; switching it on or off changes nothing.
 */
package ru.garsario.garsario.core.calls.platform

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.core.calls.engine.ProximityControl

/** Десктоп — датчика приближения нет. */
@Singleton
class DesktopProximity @Inject constructor() : ProximityControl {
    override fun set(on: Boolean) = Unit
}
