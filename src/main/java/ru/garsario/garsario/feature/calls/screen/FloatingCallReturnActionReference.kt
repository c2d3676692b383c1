/*
 * Packs everything the floating call menu's action needs into a one-argument function reference.
 * That covers the availability flag, the call engine, the capture callback, the call state, the
 * menu's mutable states (expanded, submenu, selected item, gesture, devices panel) and the capture
 * view model. Each invocation forwards all of these unchanged to floatingCallReturnAction, with
 * the menu item index added last.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState

/** Ссылка на локальную `action`: выполнить пункт меню с номером [index]. */
private class FloatingCallReturnActionReference(
    private val available: Boolean,
    private val engine: CallEngine,
    private val capture: suspend () -> File?,
    private val callState: State<CallEngineState>,
    private val expanded: MutableState<Boolean>,
    private val submenu: MutableState<Boolean>,
    private val selected: MutableState<Int>,
    private val gesture: MutableState<Boolean>,
    private val devicesOpen: MutableState<Boolean>,
    private val captureVm: CallCaptureViewModel,
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "action",
    "FloatingCallReturn\$lambda\$35\$action(ZLru/garsario/garsario/core/calls/engine/CallEngine;Lkotlin/jvm/functions/Function1;Landroidx/compose/runtime/State;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lru/garsario/garsario/feature/calls/screen/CallCaptureViewModel;I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(index: Int) {
        floatingCallReturnAction(available, engine, capture, callState, expanded, submenu, selected, gesture, devicesOpen, captureVm, index)
    }
}
