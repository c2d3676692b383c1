/*
 * Wraps the kin sheet's local submit step as a no-argument function, so it can be passed wherever
 * a Function0 is expected. The constructor captures the editing flag, the coroutine scope, the
 * sheet state, the onSubmit callback and one MutableState per form field. invoke forwards all of
 * them, in the same order, to KinSheetKt.KinSheet$submit. Because the state holders are captured
 * rather than their values, each call works on whatever the form holds at that moment, and one
 * instance can be invoked more than once.
 */
package ru.garsario.garsario.feature.tree.ui;

import androidx.compose.material3.SheetState;
import androidx.compose.runtime.MutableState;

import java.time.LocalDate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.tree.family.KinDraft;
import ru.garsario.garsario.feature.tree.family.KinMatch;

// Ссылка на локальную функцию submit из KinSheet: передаёт ей все поля формы как есть.
final class KinSheetSubmitAction extends FunctionReferenceImpl implements Function0 {
    /**
     * This is passed first to submit. It is the only plain value captured, so it stays fixed for
     * the life of this instance.
     */
    private final boolean editingEgo;
    private final CoroutineScope scope;
    /**
     * Each form field is held as the MutableState itself, so submit reads the latest text,
     * including edits made after this object was built.
     */
    private final MutableState<String> lastNameDelegate;
    private final MutableState<String> firstNameDelegate;
    private final MutableState<String> middleNameDelegate;
    private final MutableState<String> secondNameDelegate;
    private final MutableState<String> maidenNameDelegate;
    private final MutableState<String> genderDelegate;
    private final MutableState<LocalDate> birthDelegate;
    private final MutableState<Boolean> birthYearOnlyDelegate;
    private final MutableState<Integer> visKolenDelegate;
    private final MutableState<Boolean> showBirthYearInTreeDelegate;
    private final MutableState<KinMatch> pickedDelegate;
    private final MutableState<Boolean> nameErrorDelegate;
    private final SheetState sheetState;
    /**
     * This callback takes a String and a KinDraft. Which values it receives is decided inside
     * submit, not here.
     */
    private final Function2<? super String, ? super KinDraft, Unit> onSubmit;
    /**
     * This is stored last because submit takes it after onSubmit, so its position is part of the
     * call contract.
     */
    private final MutableState<String> relationDelegate;

    KinSheetSubmitAction(
            boolean editingEgo,
            CoroutineScope scope,
            MutableState<String> lastNameDelegate,
            MutableState<String> firstNameDelegate,
            MutableState<String> middleNameDelegate,
            MutableState<String> secondNameDelegate,
            MutableState<String> maidenNameDelegate,
            MutableState<String> genderDelegate,
            MutableState<LocalDate> birthDelegate,
            MutableState<Boolean> birthYearOnlyDelegate,
            MutableState<Integer> visKolenDelegate,
            MutableState<Boolean> showBirthYearInTreeDelegate,
            MutableState<KinMatch> pickedDelegate,
            MutableState<Boolean> nameErrorDelegate,
            SheetState sheetState,
            Function2<? super String, ? super KinDraft, Unit> onSubmit,
            MutableState<String> relationDelegate) {
        // Arity 0 matches Function0, and the name and descriptor identify the referenced submit.
        // The descriptor describes that function, so it has to stay in step with submit's
        // parameter list.
        super(0, Intrinsics.Kotlin.class, "submit",
                "KinSheet$submit(ZLkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/material3/SheetState;Lkotlin/jvm/functions/Function2;Landroidx/compose/runtime/MutableState;)V",
                0);
        this.editingEgo = editingEgo;
        this.scope = scope;
        this.lastNameDelegate = lastNameDelegate;
        this.firstNameDelegate = firstNameDelegate;
        this.middleNameDelegate = middleNameDelegate;
        this.secondNameDelegate = secondNameDelegate;
        this.maidenNameDelegate = maidenNameDelegate;
        this.genderDelegate = genderDelegate;
        this.birthDelegate = birthDelegate;
        this.birthYearOnlyDelegate = birthYearOnlyDelegate;
        this.visKolenDelegate = visKolenDelegate;
        this.showBirthYearInTreeDelegate = showBirthYearInTreeDelegate;
        this.pickedDelegate = pickedDelegate;
        this.nameErrorDelegate = nameErrorDelegate;
        this.sheetState = sheetState;
        this.onSubmit = onSubmit;
        this.relationDelegate = relationDelegate;
    }

    @Override
    public Unit invoke() {
        // The arguments are positional, and many share the type MutableState<String>. Swapping two
        // of them still compiles but feeds the wrong field into submit, so keep this order
        // identical to the constructor's and submit's.
        KinSheetKt.KinSheet$submit(
                editingEgo,
                scope,
                lastNameDelegate,
                firstNameDelegate,
                middleNameDelegate,
                secondNameDelegate,
                maidenNameDelegate,
                genderDelegate,
                birthDelegate,
                birthYearOnlyDelegate,
                visKolenDelegate,
                showBirthYearInTreeDelegate,
                pickedDelegate,
                nameErrorDelegate,
                sheetState,
                onSubmit,
                relationDelegate);
        // submit returns void, so Unit.INSTANCE is returned as the result of Function0.
        return Unit.INSTANCE;
    }
}
