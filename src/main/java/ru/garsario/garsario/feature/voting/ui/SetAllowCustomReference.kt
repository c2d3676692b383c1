/*
 * Exposes setAllowCustom as a one-argument function object; arity 1 and descriptor "(Z)V" record a
 * single boolean parameter and void return.
 */
package ru.garsario.garsario.feature.voting.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Связанная ссылка на `setAllowCustom` CreatePollViewModel. */
internal class SetAllowCustomReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CreatePollViewModel::class.java,
        "setAllowCustom",
        "setAllowCustom(Z)V",
        0,
    ),
    (Boolean) -> Any? {
    /**
     * Passes the flag through unchanged; the Unit result satisfies the Any? return type.
     */
    override fun invoke(value: Boolean) {
        (this.receiver as CreatePollViewModel).setAllowCustom(value)
    }
}
