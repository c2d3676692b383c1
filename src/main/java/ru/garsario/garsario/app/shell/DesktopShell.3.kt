/*
 * Draws the home screen's side navigation rail, with one item per HomeTab entry, marks the entry
 * equal to tab as selected and passes each clicked entry to onSelect. The caller supplies badge
 * counts as plain integers, which are mapped per entry inside the badge slot.
 */
package ru.garsario.garsario.app.shell

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.ui.appGlass

@Composable
private fun SectionRail(
    tab: HomeTab,
    chatsBadge: Int,
    settingsBadge: Int,
    onSelect: (HomeTab) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    NavigationRail(
        // Glass background with square corners over a transparent rail container.
        modifier = Modifier.appGlass(
            scheme.surfaceContainer,
            scheme.onSurface,
            RoundedCornerShape(0.dp),
        ),
        containerColor = Color.Transparent,
    ) {
        Spacer(Modifier.height(12.dp))
        // Iterating entries keeps rail order equal to the enum's declaration order, so any new
        // HomeTab entry gets a rail item automatically.
        HomeTab.entries.forEach { entry ->
            NavigationRailItem(
                selected = entry == tab,
                onClick = { onSelect(entry) },
                icon = { RailIcon(entry) },
                label = { Text(sectionLabel(entry)) },
                badge = {
                    // Chats show a count, Settings only a dot.
                    val n = when (entry) {
                        HomeTab.Chats -> chatsBadge
                        // Any positive settings count collapses to SETTINGS_DOT, so 3 and 1 give
                        // the same badge.
                        HomeTab.Settings -> if (settingsBadge > 0) {
                            SETTINGS_DOT
                        } else {
                            // A zero, like a non-positive chats count, draws no Badge because of
                            // the n > 0 check.
                            0
                        }

                        else -> 0
                    }
                    if (n > 0) Badge { Text(if (n == SETTINGS_DOT) "" else "$n") }
                },
            )
        }
    }
}
