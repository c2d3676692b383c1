/*
 * Exposes setQuestion as a one-argument function object; descriptor "(Ljava/lang/String;)V"
 * records one String parameter and a void return.
 */
package ru.garsario.garsario.feature.voting.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Связанная ссылка на `setQuestion` CreatePollViewModel. */
internal class SetQuestionReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CreatePollViewModel::class.java,
        "setQuestion",
        "setQuestion(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * Passes the text through without trimming or checks, so an empty string reaches the view
     * model as is.
     */
    override fun invoke(question: String) {
        (this.receiver as CreatePollViewModel).setQuestion(question)
    }
}
