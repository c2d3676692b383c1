package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.garsario.garsario.ui.motion.IconButton

// Previous/next buttons over the pager; each is shown only when there is a page in that direction.
@Composable
fun BoxScope.PagerArrows(
    pager: PagerState,
    tint: Color,
    background: Color,
) {
    // The scope belongs to the whole composable rather than either button, so a scroll it launched
    // keeps running when that button disappears at the first or last page.
    val scope = rememberCoroutineScope()
    val colors = IconButtonDefaults.iconButtonColors(containerColor = background, contentColor = tint)
    if (pager.currentPage > 0) {
        // currentPage is read inside the lambda when clicked, not captured, so keying remember
        // only on scope and pager stays correct after the page changes.
        val goToPrevious =
            remember(scope, pager) {
                { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } }
            }
        // Padding comes before size, so the 12dp gap sits outside the 52dp button, giving a 76dp
        // footprint from the edge.
        IconButton(
            onClick = goToPrevious,
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(12.dp)
                    .size(52.dp)
                    .pointerHoverIcon(PointerIcon.Hand),
            colors = colors,
        ) {
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowLeft,
                contentDescription = "Назад",
                modifier = Modifier.size(36.dp),
            )
        }
    }
    // With pageCount 0 or 1 neither condition holds, so no arrows are shown; on the last page only
    // the previous arrow appears.
    if (pager.currentPage < pager.pageCount - 1) {
        val goToNext =
            remember(scope, pager) {
                { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } }
            }
        IconButton(
            onClick = goToNext,
            modifier =
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(12.dp)
                    .size(52.dp)
                    .pointerHoverIcon(PointerIcon.Hand),
            colors = colors,
        ) {
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowRight,
                contentDescription = "Вперёд",
                modifier = Modifier.size(36.dp),
            )
        }
    }
}

@Composable
private fun ViewerTopBar(
    title: String?,
    onBack: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Назад",
                modifier = Modifier.size(24.dp),
            )
        }
        // The spacer is added only with a title, so without one the back button has no trailing
        // gap.
        if (title != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        }
    }
}
