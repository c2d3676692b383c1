/*
 * Shows the profile edit form and keeps every field value on EditProfileViewModel, so edits live
 * as long as the ViewModel rather than the composition. Two effects keyed on vm collect the
 * ViewModel's messages into the snackbar and its saved events into navigation. The avatar picker
 * uploads through vm.uploadAvatar, and both save buttons share one action, disabled while
 * vm.saving is true. Birth date is edited in a Material date picker dialog whose UTC millis are
 * converted to and from LocalDate.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import ru.garsario.garsario.feature.profile.data.GENDER_OPTIONS
import ru.garsario.garsario.feature.profile.data.MARITAL_OPTIONS
import ru.garsario.garsario.feature.profile.data.editProfileBirthLabel
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** Редактирование профиля: фото, имена, пол, семейный статус, дата рождения, «о себе». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(nav: NavHostController, onBack: () -> Unit) {
    // The initializer runs only when no EditProfileViewModel is stored for this owner yet, and it
    // receives the CreationExtras as this.
    val vm = viewModel<EditProfileViewModel>(initializer = { EditProfileViewModelFactory(this) as EditProfileViewModel })
    val user by vm.user.collectAsStateWithLifecycle()
    val busy by vm.avatarBusy.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on vm, so collection starts once and is cancelled only when the screen leaves
    // composition or the ViewModel changes.
    LaunchedEffect(vm) { vm.messages.collect(ProfileSnackbarCollector(snackbar)) }
    LaunchedEffect(vm) { vm.saved.collect(ProfileResultCollector(nav, onBack)) }
    // Picker messages are dropped here; only vm.messages reach the snackbar.
    val picker = rememberAvatarPicker(onPicked = vm::uploadAvatar, onMessage = { })
    // Recreated only when the picker instance changes, so the avatar click keeps the same handler
    // across recompositions.
    val openPicker = remember(picker) { OpenAvatarPicker(picker) }
    val save = remember(vm) { SaveProfileAction(vm) }
    // Controls whether the date dialog is shown; confirming and dismissing both reset it.
    var pickDate by remember { mutableStateOf(false) }
    // Read on every recomposition. Its missing-name flags turn into field errors only once
    // vm.showErrors is set.
    val f = vm.form()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Редактировать профиль") },
                navigationIcon = { BackButton(onBack) },
                actions = { TextButton(onClick = save, enabled = !vm.saving) { Text("Сохранить") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.align(Alignment.CenterHorizontally), contentAlignment = Alignment.Center) {
                val u = user
                // Clicks are ignored while an upload runs. Before the user loads, u is null and
                // the avatar gets null url, names and id.
                UserAvatar(u?.avatarUrl, u?.firstName, u?.lastName, Modifier.clickable(enabled = !busy, onClick = openPicker), size = 96.dp, userId = u?.id)
                if (busy) CircularProgressIndicator()
            }
            // Only the last and first names can show the required-field error; the middle and
            // second names pass false.
            NameField("Фамилия", vm.lastName, vm.showErrors && f.lastNameMissing) { vm.lastName = it }
            NameField("Имя", vm.firstName, vm.showErrors && f.firstNameMissing) { vm.firstName = it }
            NameField("Отчество", vm.middleName, false) { vm.middleName = it }
            NameField("Второе имя", vm.secondName, false) { vm.secondName = it }
            Choice("Пол", GENDER_OPTIONS, vm.gender) { vm.gender = it }
            Choice("Семейный статус", MARITAL_OPTIONS, vm.maritalStatus) { vm.maritalStatus = it }
            TextButton(onClick = { pickDate = true }) { Text("Дата рождения: " + editProfileBirthLabel(vm.birth, vm.birthYearOnly)) }
            OutlinedTextField(value = vm.bio, onValueChange = { vm.bio = it }, label = { Text("О себе") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
            Button(onClick = save, enabled = !vm.saving, modifier = Modifier.fillMaxWidth()) { Text(if (vm.saving) "Сохраняем…" else "Сохранить") }
        }
    }

    if (pickDate) {
        // Midnight UTC of the stored date becomes the initial selection, and a null birth leaves
        // nothing preselected. The picker state lives only while the dialog is shown, so reopening
        // starts from vm.birth again.
        val state = rememberDatePickerState(initialSelectedDateMillis = vm.birth?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        // Confirm converts the selected millis back with the same UTC offset, so the chosen day
        // does not shift with the device time zone. With nothing selected, the dialog just closes.
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { vm.pickBirth(LocalDate.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC)) }
                    pickDate = false
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("Отмена") } },
        ) { DatePicker(state) }
    }
}

@Composable
private fun NameField(label: String, value: String, error: Boolean, onChange: (String) -> Unit) {
    // supportingText is passed only when error is true, so the field shows no helper line
    // otherwise.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = error,
        supportingText = if (error) ({ Text("Обязательное поле") }) else null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Choice(label: String, options: Map<String, String>, value: String, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // A value that is not a key of options is shown as is, so an unknown code appears raw
        // instead of a title.
        TextButton(onClick = { open = true }) { Text("$label: ${options[value] ?: value}") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Items follow the map's iteration order. Picking one closes the menu and passes the
            // key, not the title, to onPick.
            options.forEach { (key, title) -> DropdownMenuItem(text = { Text(title) }, onClick = { open = false; onPick(key) }) }
        }
    }
}
