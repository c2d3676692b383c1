package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.ui.motion.Button

// Общие части экранов «Семьи» и древа: загрузка, ошибка с повтором, сообщение по центру, бейдж.

/** Человекочитаемый текст ошибки. */
@JvmName("humanErrorOf")
fun humanError(e: Throwable): String = ApiErrors.message(e)

/** То же, что [humanError], в форме расширения. */
fun Throwable.humanError(): String = ApiErrors.message(this)

@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun ErrorWithRetry(message: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Повторить") }
    }
}

@Composable
fun CenterMessage(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** Плашка состояния: цвет по [tone], текст всегда читается на своём фоне. */
@Composable
internal fun StatusBadge(text: String, tone: BadgeTone) {
    val cs = MaterialTheme.colorScheme
    val (container, content) = when (tone) {
        BadgeTone.Primary -> cs.primaryContainer to cs.onPrimaryContainer
        BadgeTone.Secondary -> cs.secondaryContainer to cs.onSecondaryContainer
        BadgeTone.Warning -> cs.tertiaryContainer to cs.onTertiaryContainer
        BadgeTone.Error -> cs.errorContainer to cs.onErrorContainer
    }
    Surface(color = container, contentColor = content, shape = RoundedCornerShape(12.dp)) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelLarge)
    }
}
