/*
 * Draws one breadcrumb in a lazy list. It looks up the ancestor id in the tree to get a label,
 * draws a chevron separator before every crumb except the first, and shows a button that jumps
 * back along the path. It implements the composable (LazyItemScope, Int) function type, so it can
 * be passed directly as item content.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

internal class BreadcrumbsItemContent(
    private val items: List<String>,
    private val tree: KinTree,
    private val path: List<String>,
    private val onJump: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        val node = tree[id]
        // The ego always shows "Вы". A missing node or an empty shortName falls back to "—".
        val label = if (id == tree.egoId) "Вы" else node?.shortName?.takeIf { it.isNotEmpty() } ?: "—"
        // The last crumb is found from path's last index, not items'. It is shown as the current
        // position.
        val isLast = index == path.lastIndex
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (index > 0) {
                // Шеврон-разделитель перед каждой крошкой, кроме первой.
                Icon(
                    XionIcons.ChevronRight, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // onJump receives the number of steps back from the end of path. With path size 4 and
            // index 1, that is 4 - 1 - 1 = 2. The last crumb would give 0, but it is disabled.
            TextButton(
                onClick = { onJump(path.size - 1 - index) },
                enabled = !isLast,
                modifier = Modifier.heightIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                // The current crumb is bold in onSurface. Earlier crumbs use medium weight in
                // primary, which marks them as clickable.
                Text(
                    label,
                    fontWeight = if (isLast) FontWeight.Bold else FontWeight.Medium,
                    color = if (isLast) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
