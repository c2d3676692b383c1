package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.ui.motion.Icon

private val MessageTitleSize = 21.sp
private val MessageTextSize = 17.sp

@Composable
internal fun SearchMessage(
    icon: ImageVector,
    title: String,
    text: String,
    action: @Composable (() -> Unit)? = null,
    showSpinner: Boolean = false
) {
    val scheme = MaterialTheme.colorScheme

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The Box does the centering, so short content sits mid-screen and long text scrolls
        // instead of being clipped.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // When showSpinner is true the icon argument is not drawn; the spinner's 20dp bottom
            // padding adds to the 16dp spacer below.
            if (showSpinner)
                CircularProgressIndicator(Modifier.padding(bottom = 20.dp))
            else
                Icon(
                    icon, null, Modifier.size(64.dp),
                    scheme.primary.copy(0.45f),
                )

            Spacer(Modifier.height(16.dp))

            Text(
                title,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = MessageTitleSize),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            // Line height is 1.35 times the font size, e.g. 17sp × 1.35 = 22.95sp.
            Text(
                text,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = MessageTextSize,
                    lineHeight = MessageTextSize * 1.35f
                ),
                textAlign = TextAlign.Center
            )

            // The 24dp gap is added only with an action, so a message without one leaves no blank
            // space at the bottom.
            if (action != null) {
                Spacer(Modifier.height(24.dp))
                action()
            }
        }
    }
}
