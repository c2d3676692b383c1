/*
 * A no-argument function reference bound to one CallCaptureViewModel; invoking it casts the bound
 * receiver back and calls its dismissNotice.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlin.jvm.internal.FunctionReferenceImpl

/** Ссылка `captureVm::dismissNotice`. */
private class DismissNoticeReference(receiver: CallCaptureViewModel) :
    FunctionReferenceImpl(0, receiver, CallCaptureViewModel::class.java, "dismissNotice", "dismissNotice()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (boundReceiver as CallCaptureViewModel).dismissNotice()
    }
}
