package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

private val SnippetSize = 17.sp

/** Сниппет — текст сообщения (не более трёх строк); находки подсвечены. */
@Composable
internal fun Snippet(text: String?, query: String) {
    val cs = MaterialTheme.colorScheme
    // Line height is 1.3 times the font size, so 17sp gives 22.1sp per line.
    val base = MaterialTheme.typography.bodyLarge.copy(
        fontSize = SnippetSize,
        lineHeight = SnippetSize * 1.3f,
    )
    val full = text.orEmpty()
    // Null text becomes empty on the line above, so null and whitespace-only messages both show
    // the italic placeholder and skip highlighting.
    if (full.isBlank()) {
        Text("Вложение", style = base, fontStyle = FontStyle.Italic)
        return
    }
    // This style is also a remember key below, so a theme change that alters these colors rebuilds
    // the highlighted text.
    val hitStyle = SpanStyle(
        color = cs.onPrimaryContainer,
        fontWeight = FontWeight.Bold,
        background = cs.primaryContainer,
    )
    // Подсветка каждого совпадения с запросом в полном тексте.
    val annotated = remember(full, query, hitStyle) {
        highlighted(full, query, hitStyle)
    }
    // Не более трёх строк; длинный текст обрезается многоточием.
    Text(
        text = annotated,
        style = base,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

private fun highlighted(full: String, query: String, hitStyle: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        for (p in snippetParts(full, query)) {
            if (p.match) {
                withStyle(hitStyle) { append(p.text) }
            } else {
                append(p.text)
            }
        }
    }
