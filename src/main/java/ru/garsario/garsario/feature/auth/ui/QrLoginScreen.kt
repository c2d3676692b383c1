/*
 * Shows a sign-in QR code from the view model's state flow, collected with lifecycle awareness,
 * and counts down to the code's expiry. Showing states are rendered as an image decoded by
 * qrImage, or as raw text when decoding fails. Loading and done states show a spinner, and offline
 * states show their message. The cancel button is always present.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Base64
import kotlinx.coroutines.delay
import org.jetbrains.skia.Image as SkiaImage
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.auth.data.LinkState
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Вход по QR: код из [QrLoginViewModel.state] сканируют на устройстве, где уже выполнен вход;
 * после подтверждения сессия приходит сама, и [AuthFlow] уступает место оболочке.
 */
@Composable
fun QrLoginScreen(onCancel: () -> Unit) {
    val vm = xionViewModel<QrLoginViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Вход по QR-коду", style = MaterialTheme.typography.headlineSmall)
        when (val s = state) {
            LinkState.Loading, LinkState.Done -> CircularProgressIndicator()
            is LinkState.Offline -> Text(s.message, textAlign = TextAlign.Center)
            is LinkState.Showing -> {
                // Keyed on the qr string, so decoding reruns only when a new code arrives, not on
                // every countdown tick.
                val image = remember(s.qr) { qrImage(s.qr) }
                Box(Modifier.size(264.dp).background(Color.White).padding(12.dp), Alignment.Center) {
                    if (image != null) Image(image, "QR-код для входа", Modifier.fillMaxSize())
                    else Text(s.qr, color = Color.Black, textAlign = TextAlign.Center)
                }
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                // Keyed on the Showing state, so a new code restarts the ticker; it stops when the
                // state leaves Showing and this branch leaves composition.
                LaunchedEffect(s) {
                    while (true) {
                        now = System.currentTimeMillis()
                        delay(1_000)
                    }
                }
                // Whole seconds are rounded down and clamped: 2 500 ms left shows 2, and an
                // expired code shows 0.
                Text(
                    "Откройте приложение на устройстве, где вы уже вошли, и отсканируйте код.\n" +
                        "Код обновится через ${((s.expiresAtMs - now) / 1_000).coerceAtLeast(0)} с",
                    textAlign = TextAlign.Center,
                )
            }
        }
        TextButton(onClick = onCancel) { Text("Войти по паролю") }
    }
}

/** Картинка из `data:image/…;base64,…`; иное — null (тогда код показывается текстом). */
internal fun qrImage(qr: String): ImageBitmap? = runCatching {
    // Anything that does not start with the data:image/ prefix is rejected and shown as text.
    require(qr.startsWith("data:image/"))
    // substringAfter returns the whole string when base64, is absent; the MIME decoder ignores
    // line breaks and other characters outside the alphabet.
    val bytes = Base64.getMimeDecoder().decode(qr.substringAfter("base64,"))
    // Any decoding or image failure becomes null through runCatching.
    SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
}.getOrNull()
