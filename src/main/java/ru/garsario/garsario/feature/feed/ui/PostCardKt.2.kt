package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.garsario.garsario.feature.feed.data.Post

// Content of the BoxWithConstraints that lays out the author and the time, in a
// column when the space is narrow and in a row when it is wide. The members below
// come from PostCardKt.kt:
//   PostCardAuthorName(p, type)
//   PostCardDate(p, type, scheme, nowDelegate)
@Composable
internal fun BoxWithConstraintsScope.postCardContent(
    p: Post,
    type: Typography,
    scheme: ColorScheme,
    nowDelegate: State<Instant>,
) {
    // The threshold grows with the font scale so large text switches to the stacked layout sooner.
    val stacked = maxWidth < 240.dp * LocalDensity.current.fontScale

    // Lambdas let both branches place the same content without repeating the calls.
    val author: @Composable () -> Unit = { PostCardAuthorName(p, type) }

    val time: @Composable () -> Unit = { PostCardDate(p, type, scheme, nowDelegate) }

    // At fontScale 1.5 the cut-off is 360.dp, so a 300.dp box stacks.
    if (stacked) {
        Column {
            author()
            time()
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weighted, the author gets only the width left after the separator and time, so a
            // long name is squeezed rather than pushing the time out.
            Box(Modifier.weight(1f)) { author() }
            // The separator appears only in the row layout.
            Text(
                text = " · ",
                style = type.labelMedium,
                color = scheme.onSurfaceVariant,
            )
            time()
        }
    }
}
