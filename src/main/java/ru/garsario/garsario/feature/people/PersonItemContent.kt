/*
 * Renders one person row in a lazy list as a callable taking the item scope and an index into
 * items. The row shows an avatar marked online when the id is in online, the name, and an optional
 * login, and tapping it reports the person's id through onPerson.
 */
package ru.garsario.garsario.feature.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Строка участника в списке: аватар, имя и логин; по нажатию вызывает [onPerson] с id участника. */
class PersonItemContent(
    private val items: List<Person>,
    private val onPerson: (String) -> Unit,
    private val online: Set<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // clickable precedes padding, so the padded margin is tappable too.
        Row(
            Modifier.fillMaxWidth().clickable { onPerson(p.id) }.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ContactAvatar(p, p.id in online)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the width left after avatar and spacer, so long names
            // ellipsize.
            Column(Modifier.weight(1f)) {
                Text(p.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // No login means no second line; otherwise it shows with an @ prefix.
                p.login?.let { Text("@$it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}
