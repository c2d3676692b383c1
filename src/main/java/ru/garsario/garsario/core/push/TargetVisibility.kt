/*
 * Holds a revision counter that is read and bumped under one monitor. With the injected
 * constructor that monitor is the TokenStorage, so TargetMessage reads stamps inside its own
 * synchronized(tokens) blocks.
 */
package ru.garsario.garsario.core.push

import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.core.api.TokenStorage

@Singleton
class TargetVisibility private constructor(private val monitor: Any) {
    private val revision = AtomicLong()
    /**
     * The token storage object serves as the lock, so these calls serialise with other code
     * synchronising on it.
     */
    @Inject constructor(tokens: TokenStorage) : this(tokens as Any)
    /**
     * Locks a private object, so calls here do not serialise with token storage.
     */
    constructor() : this(Any())
    fun stamp(): Long = synchronized(monitor) { revision.get() }
    /**
     * Each call makes earlier stamp() values stale.
     */
    fun invalidate(): Unit = synchronized(monitor) { revision.incrementAndGet() }
}
