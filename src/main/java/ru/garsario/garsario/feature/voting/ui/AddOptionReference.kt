/*
 * Exposes the view model's addOption as a zero-argument function object whose arity, owner, name
 * and descriptor "addOption()V" describe that method.
 */
package ru.garsario.garsario.feature.voting.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Связанная ссылка на `addOption` CreatePollViewModel. */
internal class AddOptionReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        CreatePollViewModel::class.java,
        "addOption",
        "addOption()V",
        0,
    ),
    () -> Any? {
    /**
     * The receiver is typed Any, so a wrong type fails here with ClassCastException, not at
     * construction.
     */
    override fun invoke() {
        (this.receiver as CreatePollViewModel).addOption()
    }
}
