package ru.garsario.garsario.app.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.appGlass093
import ru.garsario.garsario.ui.appGlassColors093
import ru.garsario.garsario.ui.usableGlassBackdrop093
import ru.garsario.garsario.ui.platform.resourcePainter

// Placeholder pane drawn in the main area when no chat has been picked yet.
@Composable
private fun EmptyPane() {
    val scheme = MaterialTheme.colorScheme
    // Derives the text colour from the same two colours given to appGlass093 below, plus whether a
    // glass backdrop is usable, so the text follows the surface it sits on.
    val glass = appGlassColors093(scheme.surfaceContainerLow, scheme.onSurfaceVariant, usableGlassBackdrop093() != null)
    // Zero corner radius keeps the pane square, since it fills the whole main area.
    Box(Modifier.fillMaxSize().appGlass093(scheme.surfaceContainerLow, scheme.onSurfaceVariant, RoundedCornerShape(0.dp)), contentAlignment = Alignment.Center) {
        // The Box centres the column as one block; Top only stacks the items inside it.
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            val painter = resourcePainter("icons/xion.png")
            // Null content description marks the image as decorative for accessibility.
            Image(painter, null, Modifier.size(128.dp).clip(RoundedCornerShape(28.dp)))
            Spacer(Modifier.height(24.dp))
            Text("HEON для Windows", style = MaterialTheme.typography.headlineSmall, color = glass.foreground)
            Spacer(Modifier.height(8.dp))
            Text("Выберите чат слева, чтобы начать переписку.", style = MaterialTheme.typography.bodyLarge, color = glass.foreground, textAlign = TextAlign.Center)
        }
    }
}
