/*
 * A ViewModel whose only content is a private cache for linking dynamic call sites and constants
 * through bootstrap method handles. Each cache entry is kept in a shared two-cell array and holds
 * either a value or a LinkageError. Reflective failures are mapped to matching LinkageError
 * subclasses, and other non-Error throwables become BootstrapMethodError.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class StatusesViewModel(
) : ViewModel() {

    // Holds a cached linkage result or error and builds call sites and constants from bootstrap methods.
    private class LinkageCache private constructor(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        /**
         * Each call either rethrows the stored error or returns the stored value, so a cached
         * failure fails again on every read.
         */
        fun get() =
            if (error != null)
                throw error
            else
                value

        companion object {
            private val cells = AtomicReferenceArray<LinkageCache?>(2)
            fun keep(cellNumber: Int, value: Any?, error: LinkageError?): LinkageCache? {
                // Only the first keep for a cell stores its entry, and later calls return that
                // same entry. A cellNumber outside 0..1 throws IndexOutOfBoundsException.
                cells.compareAndSet(cellNumber, null, LinkageCache(value, error))
                return cells.get(cellNumber)
            }

            @Suppress("UNCHECKED_CAST")
            internal fun <T : Throwable> pass(t: Throwable): RuntimeException {
                // The cast to T is erased, so t is thrown as is and nothing is ever returned.
                throw t as T
            }

            internal fun failure(ex: ReflectiveOperationException): LinkageError {
                val cause = ex.cause
                if (cause is LinkageError) {
                    return cause
                }

                // IncompatibleClassChangeError is the fallback, and the checks below replace it.
                // For example, NoSuchMethodException becomes NoSuchMethodError.
                var failure: LinkageError = IncompatibleClassChangeError(ex.message)
                if (ex is IllegalAccessException) {
                    failure = IllegalAccessError(ex.message)
                }
                if (ex is NoSuchMethodException) {
                    failure = NoSuchMethodError(ex.message)
                }
                if (ex is NoSuchFieldException) {
                    failure = NoSuchFieldError(ex.message)
                }
                // If ex has no cause of its own, ex itself becomes the cause.
                failure.initCause(if (ex.cause == null) ex else ex.cause)
                return failure
            }

            internal fun site(bootstrapMethod: MethodHandle, vararg dynamicinfo: Any?): Any? {
                try {
                    val made = bootstrapMethod.invokeWithArguments(*dynamicinfo)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    val callSite = made
                    // Element 2 must be the expected MethodType. With fewer than three elements,
                    // the index error is wrapped in BootstrapMethodError.
                    if (!callSite.target.type().equals(dynamicinfo[2])) {
                        throw WrongMethodTypeException()
                    }
                    return callSite
                } catch (e: Error) {
                    throw e
                } catch (t: Throwable) {
                    throw BootstrapMethodError(t)
                }
            }

            internal fun constant(bootstrapMethod: MethodHandle, vararg dynamicinfo: Any?): Any? {
                try {
                    // The bootstrap must take at least two parameters, with a Lookup first.
                    if (bootstrapMethod
                            .type()
                            .parameterCount() < 2 || bootstrapMethod
                            .type()
                            .parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }

                    // The identity handle converts the bootstrap result to the class in element 2,
                    // and a value that doesn't fit ends up wrapped.
                    return (MethodHandles.identity(dynamicinfo[2] as Class<*>)
                        .invoke(bootstrapMethod.invokeWithArguments(*dynamicinfo)))
                } catch (e: Error) {
                    throw e
                } catch (t: Throwable) {
                    throw BootstrapMethodError(t)
                }
            }
        }
    }
}
