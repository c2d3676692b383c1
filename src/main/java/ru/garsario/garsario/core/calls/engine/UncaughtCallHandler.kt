package ru.garsario.garsario.core.calls.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Обработчик необработанных сбоев в корутинах движка: пишет причину в лог
 * звонка и передаёт её в [GroupCallEngine.onUncaught].
 */
internal class UncaughtCallHandler(
    private val engine: GroupCallEngine,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // The log entry is written before onUncaught, so the cause is recorded even if onUncaught
        // itself throws.
        engine.log.add("сбой в звонке: $exception")
        engine.onUncaught(exception)
    }
}
