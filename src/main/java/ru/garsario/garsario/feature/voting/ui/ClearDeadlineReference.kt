/*
 * Exposes clearDeadline as a zero-argument function object; its descriptor "clearDeadline()V"
 * records no parameters and a void return.
 */
package ru.garsario.garsario.feature.voting.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Связанная ссылка на `clearDeadline` CreatePollViewModel. */
internal class ClearDeadlineReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        CreatePollViewModel::class.java,
        "clearDeadline",
        "clearDeadline()V",
        0,
    ),
    () -> Any? {
    /**
     * Each call casts the stored receiver again, so a receiver of another type fails on
     * invocation.
     */
    override fun invoke() {
        (this.receiver as CreatePollViewModel).clearDeadline()
    }
}
