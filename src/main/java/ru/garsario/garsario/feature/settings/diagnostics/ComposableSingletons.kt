/*
 * Holds two fixed composables for the diagnostics screen: the content of the copy-log button, laid
 * out in a row, and the title of the technical records section.
 */
package ru.garsario.garsario.feature.settings.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object ComposableSingletons {
    /**
     * The RowScope receiver means this can only be called inside a row scope, such as a button's
     * content lambda.
     */
    @Composable
    fun RowScope.CopyLogButtonContent() {
        // The icon has a null content description, so accessibility services skip it and the label
        // beside it names the action.
        Icon(
            imageVector = XionIcons.copyAllOutlined,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text("Скопировать журнал", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }

    @Composable
    fun TechnicalLogsTitle() {
        Text("Технические записи")
    }
}
