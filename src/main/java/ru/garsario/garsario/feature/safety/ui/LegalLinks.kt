package ru.garsario.garsario.feature.safety.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.garsario.garsario.ui.platform.DesktopActions

/** Open a legal/support document url in the browser. */
fun openInAppBrowser(url: String) {
    // The url is passed on unchanged, with no validation or encoding here.
    DesktopActions.openUrl(url)
}

/** Remembered callback that opens a legal document by its url. */
@Composable
fun rememberOpenLegal(): (String) -> Unit = remember { { url: String -> openInAppBrowser(url) } }
