/*
 * Fills the call service contract on desktop without effect: every method returns at once.
 */
package ru.garsario.garsario.core.calls.platform

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.core.calls.engine.CallServiceControl

/**
 * Десктоп: службы звонка нет, все вызовы — no-op.
 */
@Singleton
class DesktopCallService @Inject constructor() : CallServiceControl {
    /**
     * Name, video flag and start time are accepted but not stored.
     */
    override fun start(name: String?, video: Boolean, startedAt: Long) = Unit
    override fun update(name: String?, video: Boolean, startedAt: Long) = Unit
    override fun stop() = Unit
    override fun cancelStale() = Unit
}
