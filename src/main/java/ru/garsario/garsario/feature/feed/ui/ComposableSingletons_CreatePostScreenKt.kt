/*
 * Holds four fixed composable lambdas, three showing constant Russian text and one drawing a close
 * icon, each created once when this object is first accessed.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object ComposableSingletonsCreatePostScreenKt {
    val `lambda$1871474801`: @Composable () -> Unit = { Text("Новая запись") }

    val `lambda$1550069871`: @Composable () -> Unit = { Text("Что нового?") }

    val `lambda$411788722`: @Composable () -> Unit = { Text("Публично") }

    /**
     * Unlike the others, this one draws XionIcons.close, sized to 20 dp by its modifier.
     */
    val `lambda$182820959`: @Composable () -> Unit = { Icon(XionIcons.close, "Убрать фото", Modifier.size(20.dp)) }
}
