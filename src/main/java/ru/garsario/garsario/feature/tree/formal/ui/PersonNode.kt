package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.ui.KinColors

/**
 * Карточка персоны формального древа: имя и фамилия, под ними годы жизни; цвета по полу.
 * [nodeScale] — коэффициент размеров древа, по нему же растёт текст.
 */
@Composable
internal fun PersonNode(
    person: TreePerson,
    nodeScale: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Размеры текста — в dp: крупный шрифт уже учтён в [nodeScale].
    val density = LocalDensity.current
    val years = RuFormats.treeLifeYears(person.birthDate?.year, person.deathDate?.year)
    Surface(
        modifier = modifier.clickable(onClickLabel = "Изменить", onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = KinColors.fill(person.gender),
        border = BorderStroke(1.5.dp, KinColors.border(person.gender)),
    ) {
        Column(
            Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                person.shortName,
                color = KinColors.name(person.gender),
                fontSize = with(density) { (11 * nodeScale).dp.toSp() },
                fontWeight = FontWeight.Bold,
                lineHeight = with(density) { (13 * nodeScale).dp.toSp() },
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (years.isNotEmpty()) {
                Text(years, color = KinColors.name(person.gender).copy(alpha = 0.7f), fontSize = with(density) { (10 * nodeScale).dp.toSp() })
            }
        }
    }
}
