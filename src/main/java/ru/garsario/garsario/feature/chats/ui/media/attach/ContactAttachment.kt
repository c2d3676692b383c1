/*
 * Builds a contact attachment as a .vcf file. Text helpers validate, escape and fold values into
 * vCard lines, and two composables show a contact picker dialog backed by
 * ContactAttachmentViewModel. ContactAttachment opens the ViewModel when it enters composition and
 * closes it when it leaves, and it maps the ViewModel's actions onto the stateless
 * ContactAttachmentContent. The content switches between a search list and a preview of the
 * selected export. Confirm hands the written file and a session probe to the caller, then closes.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.app.di.xionViewModel

/**
 * Rejects any unpaired surrogate, ISO control character other than '\n', and format character. An
 * empty string passes.
 */
internal fun validText(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val ch = value[index]
        // A valid pair is skipped whole by charCount below, so any low surrogate reached here has
        // no high surrogate before it.
        if (ch.isLowSurrogate()) return false
        if (ch.isHighSurrogate() && (index + 1 >= value.length || !value[index + 1].isLowSurrogate())) return false
        val code = value.codePointAt(index)
        // Control characters other than '\n' and format characters (Cf) are rejected.
        if (Character.isISOControl(code) && code != 10 || Character.getType(code) == Character.FORMAT.toInt()) return false
        // Advances two chars for a supplementary code point, so its low half is never checked on
        // its own.
        index += Character.charCount(code)
    }
    // Reached only when every code point passed. For example, "Ann\nLee" passes, but a tab fails
    // as a control character.
    return true
}

/**
 * The backslash is escaped first. Otherwise the backslashes added for '\n', ';' and ',' would be
 * doubled again.
 */
internal fun escape(value: String): String =
    value.replace("\\", "\\\\").replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,")

/**
 * Folds at 75 UTF-8 bytes, not chars, and never splits a code point. Each continuation line starts
 * with a space, which counts as one byte. For example, 80 ASCII chars become 75 chars, CRLF, then
 * a space and 5 chars. Cyrillic letters take 2 bytes, so the first break comes after 37 of them
 * (74 bytes).
 */
internal fun fold(line: String): String {
    val output = StringBuilder()
    var lineBytes = 0
    var cursor = 0
    while (cursor < line.length) {
        val codePoint = line.codePointAt(cursor)
        // Each code point is built as a whole string, so a surrogate pair is measured and appended
        // together.
        val piece = String(Character.toChars(codePoint))
        val pieceBytes = piece.toByteArray(Charsets.UTF_8).size
        // A piece moves to a new line only if it would push the count past 75. A piece that brings
        // the count to exactly 75 stays on the current line.
        if (lineBytes + pieceBytes > 75) {
            output.append("\r\n ")
            lineBytes = 1
        }
        output.append(piece)
        lineBytes += pieceBytes
        cursor += Character.charCount(codePoint)
    }
    // An empty input returns an empty string, and no trailing CRLF is ever added.
    return output.toString()
}

/**
 * onSelectedFile receives the exported file and a probe that reports whether the captured session
 * still passes its check. onClose runs right after it.
 */
@Composable
fun ContactAttachment(onClose: () -> Unit, onSelectedFile: (File, () -> Boolean) -> Unit) {
    val vm = xionViewModel<ContactAttachmentViewModel>()
    val state by vm.state.collectAsState()
    // Keeps the latest callbacks for the confirm lambda, which may run after recomposition has
    // replaced them.
    val closeFlow = rememberUpdatedState(onClose)
    val selectedFlow = rememberUpdatedState(onSelectedFile)
    // Keyed on vm: open runs once per ViewModel, and close runs when the dialog leaves
    // composition.
    DisposableEffect(vm) {
        vm.open()
        onDispose { vm.close() }
    }
    // Cancel closes the ViewModel before onClose, so any load or export still running has its
    // result dropped.
    ContactAttachmentContent(
        state, vm::query, vm::select, vm::retry, vm::back,
        { vm.close(); closeFlow.value() },
        { vm.confirm { file, stillAuthorized -> selectedFlow.value(file, stillAuthorized); closeFlow.value() } },
    )
}

/**
 * Renders the given state and reports every action through callbacks, so it can be shown with any
 * state.
 */
@Composable
fun ContactAttachmentContent(
    state: ContactAttachmentState,
    onQuery: (String) -> Unit,
    onSelect: (String) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val selected = state.selected
    // selected chooses the mode: null shows the search list, and a value shows exactly what the
    // file will contain.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            if (selected != null) {
                // Disabled while loading or exporting, so confirm cannot start a second export.
                TextButton(onConfirm, enabled = !state.loading && !state.exporting) {
                    Text(if (state.exporting) "Готовим…" else "Подтвердить")
                }
            }
        },
        dismissButton = { TextButton(onCancel) { Text("Отменить") } },
        title = { Text(if (selected == null) "Выберите контакт HEON" else "Проверьте контакт") },
        text = {
            Column(modifier = Modifier.widthIn(max = 480.dp)) {
                if (selected == null) {
                    Text("Выберите одного человека. Адресная книга не экспортируется.")
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = onQuery,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Поиск") },
                        singleLine = true,
                    )
                    if (state.loading) Text("Загружаем…")
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Rows are keyed by person id. The ViewModel drops duplicate ids, which
                        // keeps these keys unique, and rows stop responding to clicks while an
                        // export runs.
                        items(state.people, key = { it.id }) { person ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !state.exporting) { onSelect(person.id) }
                                    .padding(vertical = 8.dp),
                            ) {
                                Column {
                                    // The local contact name is shown instead of the profile's
                                    // full name when it is set.
                                    Text(person.localName ?: person.fullName)
                                    // A null or blank login hides the handle line.
                                    if (!person.login.isNullOrBlank()) {
                                        Text("@${person.login}")
                                    }
                                }
                            }
                        }
                    }
                    // Shown only after loading ends without an error, so "nobody found" never
                    // hides a failure.
                    if (!state.loading && state.people.isEmpty() && state.error == null) {
                        Text("Никого не найдено.")
                    }
                } else {
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        item {
                            Text("В файл .vcf войдут только следующие данные:")
                            Text("Имя: ${selected.name}")
                            // When phone is null, the preview says that only the name goes into
                            // the file.
                            Text(
                                selected.phone?.let { "Телефон: $it" }
                                    ?: "Телефон скрыт, отсутствует или имеет неподдерживаемый формат. В файл войдёт только имя.",
                            )
                            Text("Ссылка на профиль недоступна в текущем контракте HEON и не добавляется.")
                            Text("Файл: ${selected.fileName}")
                            Text("Подтверждение передаст файл в текущий чат для отправки.")
                        }
                    }
                    // Back is disabled during an export, which matches back() ignoring calls while
                    // exporting.
                    TextButton(onBack, enabled = !state.exporting) { Text("Назад") }
                }
                // The error shows in both modes, below the list or below the preview.
                state.error?.let { Text(it) }
                // Retry is offered only in the picker. After a selection, the user goes Back
                // instead.
                if (state.error != null && selected == null) TextButton(onRetry) { Text("Повторить") }
            }
        },
    )
}
