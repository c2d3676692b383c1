/*
 * Shows the form for creating a family and passes the entered name and description to
 * CreateFamilyViewModel. The name field starts with vm.userLastName. On submit, the name is
 * checked with CreateFamilyViewModel.validateName, and create is called only when that returns
 * null; otherwise the returned text is shown under the field. The view model answers through its
 * outcomes flow. A Created outcome writes its notice into the previous back stack entry under
 * "families_notice" and leaves the screen, while a Failed outcome shows its message in a snackbar.
 * While saving is true, both fields and the button are disabled.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold

/**
 * Экран создания семьи.
 *
 * Название должно совпадать с фамилией пользователя, поэтому она же
 * подставляется в поле по умолчанию и показывается в подсказке.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateFamilyScreen(
    nav: NavHostController,
    // ViewModel берётся из графа зависимостей вместе с SavedStateHandle.
    vm: CreateFamilyViewModel = viewModel<CreateFamilyViewModel> {
        // The graph is looked up by the view model's class. A missing entry throws
        // IllegalStateException at once with a message naming the class, instead of yielding a
        // null view model.
        val provider = Xion.graph.viewModels()[CreateFamilyViewModel::class.java]
            ?: error("${CreateFamilyViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // The provider is called inside SavedStateHolder.with, which is handed the
        // SavedStateHandle built from this factory's creation extras.
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as CreateFamilyViewModel }
    },
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. The
    // saving value drives the enabled state of both fields and the button, and the spinner inside
    // it.
    val saving by vm.saving.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    // По умолчанию — ровно фамилия самого пользователя.
    val name = rememberSaveable { mutableStateOf(vm.userLastName) }
    // rememberSaveable keeps the description and any shown name error across configuration changes
    // and state restoration. A null nameError means no error is shown.
    val description = rememberSaveable { mutableStateOf("") }
    val nameError = rememberSaveable { mutableStateOf<String?>(null) }

    // Because it is keyed on Unit, the collector starts once when the screen enters composition
    // and is cancelled when it leaves; recompositions do not restart it.
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so the collector does not take
        // the next outcome until then.
        vm.outcomes.collect { outcome ->
            when (outcome) {
                is CreateFamilyViewModel.Outcome.Created -> {
                    // The notice is written before popBackStack, because after the pop that entry
                    // becomes current and previousBackStackEntry no longer points at it. With no
                    // previous entry the safe calls skip the write and the pop still runs.
                    nav.previousBackStackEntry
                        ?.savedStateHandle
                        ?.set("families_notice", outcome.notice)
                    nav.popBackStack()
                }
                is CreateFamilyViewModel.Outcome.Failed ->
                    snackbar.showSnackbar(outcome.message)
            }
        }
    }

    // Validation runs only on submit, not on each keystroke. If validateName returns a message,
    // nameError is set, the field turns red and create is skipped. If it returns null, create
    // receives the raw field values exactly as typed.
    fun submit() {
        nameError.value = CreateFamilyViewModel.validateName(name.value)
        if (nameError.value == null) vm.create(name.value, description.value)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новая семья") },
                navigationIcon = { BackButton(onBack = { nav.popBackStack() }) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                shape = RoundedCornerShape(14.dp),
            ) {
                // The hint repeats the user's last name, so the rule that the family name must
                // match it is visible before submitting.
                Text(
                    "Создать фамилию можно только если она совпадает с вашей («${vm.userLastName}»). Вы автоматически станете её модератором.",
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(20.dp))

            // Editing the name clears a shown error right away, and the error returns only on the
            // next submit. supportingText is null when there is no error.
            OutlinedTextField(
                value = name.value,
                onValueChange = {
                    name.value = it
                    if (nameError.value != null) nameError.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                singleLine = true,
                label = { Text("Название") },
                leadingIcon = { Icon(Icons.Outlined.Home, contentDescription = null) },
                isError = nameError.value != null,
                supportingText = nameError.value?.let { msg -> { Text(msg) } },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            )

            Spacer(Modifier.height(14.dp))

            // Setting minLines and maxLines both to 3 keeps the description box at a fixed
            // three-line height.
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("Описание") },
                minLines = 3,
                maxLines = 3,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )

            Spacer(Modifier.height(24.dp))

            // While saving is true the button is disabled, so it cannot send a second create call.
            Button(
                onClick = ::submit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                enabled = !saving,
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
            ) {
                // The spinner replaces the label and takes LocalContentColor to match the button's
                // content colour. Its 22dp plus 14dp of vertical padding on each side gives 50dp,
                // so heightIn still holds the button at 56dp.
                if (saving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current,
                    )
                } else {
                    Text("Создать")
                }
            }
        }
    }
}
