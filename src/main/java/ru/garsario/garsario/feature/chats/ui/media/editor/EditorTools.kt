/*
 * Compose controls for a media editor overlay: drawing bars, a text-entry layer, an emoji picker
 * sheet and a shared colour row. The brush, the undo history and the placed overlays stay with the
 * caller; these functions only draw controls and report choices through callbacks. ColorRow is
 * reused by DrawTools for the brush colour and by TextTool for the text colour, and both mark the
 * current choice by comparing Long colour values against PALETTE entries. TextTool is the only one
 * with its own state: it edits a local copy of the draft and passes a changed copy out only on
 * "Готово" or Enter.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.feature.chats.ui.media.emoji.EmojiPanelImpl
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

/** Ряд цветов палитры: круглые образцы, выбранный крупнее и с толстой обводкой. Прокручивается по горизонтали. */
@Composable
fun ColorRow(selected: Long, onPick: (Long) -> Unit, modifier: Modifier = Modifier) {
    // The horizontal scroll lets a palette wider than the screen stay reachable instead of being
    // clipped.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Selection is plain value equality, so a colour not in PALETTE highlights no swatch, and
        // repeated palette values would all highlight together.
        PALETTE.forEachIndexed { i, c ->
            val sel = c == selected
            // область нажатия 48dp
            Box(
                Modifier.size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClick = { onPick(c) }, role = Role.Button)
                    .semantics {
                        // Names are matched by index; getOrElse falls back to the generic label
                        // when PALETTE has more entries than COLOR_NAMES.
                        contentDescription = COLOR_NAMES.getOrElse(i) { "Цвет" }
                        this.selected = sel
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The visible swatch sits inside the 48 dp touch target: 36 dp with a 3 dp solid
                // white ring when selected, 30 dp with a 1.5 dp translucent ring otherwise.
                Box(
                    Modifier.size(if (sel) 36.dp else 30.dp).clip(CircleShape)
                        .background(c.toColor()).border(if (sel) 3.dp else 1.5.dp,
                            if (sel) Color.White else Color.White.copy(0.6f), CircleShape),
                )
            }
        }
    }
}

/**
 * Read by index alongside PALETTE, so the two lists must keep the same order for accessibility
 * labels to match the swatches.
 */
private val COLOR_NAMES = listOf("Белый", "Чёрный", "Красный", "Жёлтый", "Зелёный", "Синий", "Фиолетовый")

/** Панели рисования: сверху отмена и «готово», снизу толщины кисти и цвет. */
@Composable
fun DrawTools(
    brush: BrushStyle, canUndo: Boolean,
    onBrush: (BrushStyle) -> Unit, onUndo: () -> Unit, onDone: () -> Unit,
) {
    // Both bars are drawn over whatever lies beneath this full-size Box, at its top and bottom
    // edges.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // верхняя полоса — отмена и «готово»
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click is always delivered but does nothing while canUndo is false; only the icon
            // alpha (0.4) shows the disabled state.
            RoundButton("Отменить последнее", { if (canUndo) onUndo() }, icon = { Icon(EditorIcons.undo, null, tint = if (canUndo) Color.White else Color.White.copy(0.4f)) })
            Spacer(Modifier.weight(1f))
            // Done is reported as-is; any saving of strokes is left to the caller.
            Button(onClick = onDone, modifier = Modifier.heightIn(min = 48.dp)) { Text("Готово") }
        }

        // нижняя полоса — толщина кисти + цвет
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f)).navigationBarsPadding().padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The three names are read with names[i] and no fallback, so BRUSH_WIDTHS must not
            // hold more than three entries.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val names = listOf("Тонкая линия", "Средняя линия", "Толстая линия")
                // A width counts as selected only when brush.widthDp equals that entry exactly, so
                // a brush width not in BRUSH_WIDTHS highlights none.
                BRUSH_WIDTHS.forEachIndexed { i, w ->
                    val sel = brush.widthDp == w
                    // The preview dot is the stroke width plus 6 dp and uses the current brush
                    // colour, so a width of 4 shows a 10 dp dot.
                    Box(
                        Modifier.size(48.dp).clip(CircleShape)
                            .background(if (sel) Color.White.copy(0.25f) else Color.Transparent)
                            .clickable(role = Role.Button) { onBrush(brush.copy(widthDp = w)) }
                            .semantics { contentDescription = names[i]; selected = sel },
                        contentAlignment = Alignment.Center,
                    ) { Box(Modifier.size((w + 6f).dp).clip(CircleShape).background(brush.color.toColor()).border(1.dp, Color.White, CircleShape)) }
                }
            }
            // Copying the brush keeps the current width when only the colour changes; the width
            // buttons likewise keep the colour.
            ColorRow(brush.color, onPick = { onBrush(brush.copy(color = it)) }, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}

/** Ввод текста: полупрозрачный слой, текст по центру; Готово/Отмена + переключатель цвета. */
@Composable
fun TextTool(draft: StickerOverlay, onDone: (StickerOverlay) -> Unit, onCancel: () -> Unit) {
    // Keyed by draft.id, so opening a different draft resets the text and colour, and the cursor
    // starts at the end of the existing text.
    var value by remember(draft.id) { mutableStateOf(TextFieldValue(draft.text, TextRange(draft.text.length))) }
    var color by remember(draft.id) { mutableStateOf(draft.color) }
    val focus = remember { FocusRequester() }
    // runCatching swallows the exception requestFocus throws if the requester is not yet attached,
    // so the keyboard simply does not open.
    LaunchedEffect(draft.id) { runCatching { focus.requestFocus() } }

    // imePadding keeps the field and colour row above the on-screen keyboard.
    Column(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).statusBarsPadding().navigationBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onCancel, modifier = Modifier.heightIn(min = 48.dp)) { Text("Отмена") }
            Spacer(Modifier.weight(1f))
            // The callback gets a copy of the draft with the edited text and colour; empty text is
            // passed through unchanged.
            Button(onClick = { onDone(draft.copy(text = value.text, color = color)) }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Готово") }
        }

        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            BasicTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus)
                    .onPreviewKeyEvent { e ->
                        val enter = e.key == Key.Enter || e.key == Key.NumPadEnter
                        // Plain Enter commits on KeyDown only, but both the down and up events are
                        // consumed so no newline is inserted; Shift+Enter returns false and falls
                        // through to add a line break.
                        if (enter && !e.isShiftPressed) { if (e.type == KeyEventType.KeyDown) onDone(draft.copy(text = value.text, color = color)); true } else false
                    }
                    .semantics { contentDescription = "Добавить текст" },
                textStyle = TextStyle(color = color.toColor(), fontSize = 34.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    shadow = Shadow(color = if (color == PALETTE[1]) Color.White else Color.Black, blurRadius = 6f)),
                cursorBrush = SolidColor(if (color == PALETTE[1]) Color.White else color.toColor()),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) {
                        // The placeholder is shown only while the text is empty, and inner() is
                        // drawn after it so the cursor sits on top.
                        if (value.text.isEmpty()) Text("Напишите текст", color = Color.White.copy(0.6f), fontSize = 28.sp, textAlign = TextAlign.Center)
                        inner()
                    }
                },
            )
        }

        // выбор цвета текста
        ColorRow(color, onPick = { color = it }, modifier = Modifier.align(Alignment.CenterHorizontally).padding(8.dp))
    }
}

/** Нижняя панель выбора эмодзи: заголовок с кнопкой закрытия и сетка эмодзи → [onPick]. */
@Composable
fun EmojiTool(onPick: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The panel fills the width and uses the theme's surfaceContainer colour; its bottom is padded
    // for the navigation bar.
    Column(modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer).navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weighted title takes the remaining width, pushing the 48 dp close button to the
            // end of the row.
            Text("Добавить смайлик", Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
            Box(
                Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onClose, role = Role.Button).semantics { contentDescription = "Закрыть" },
                contentAlignment = Alignment.Center,
            ) { Icon(XionIcons.Close, null) }
        }
        Spacer(Modifier.width(1.dp))
        // Picks go straight to onPick; the panel does not close itself, so closing after a pick is
        // up to the caller.
        EmojiPanelImpl(onPick, modifier = Modifier.fillMaxWidth())
    }
}
