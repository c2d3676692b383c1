package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinPerson

/**
 * Карточка узла дерева. При `detail >= 3` — аватар с инициалом в центре; иначе горизонтальная карточка:
 * аватар (при `detail <= 1` и включённой настройке — с годом рождения под ним) + строки имени из [KinPerson.treeNameLines]
 * (при `detail == 2` — только первая строка). Аватар — [KinAvatar].
 * Рамка: учёт — цвет [KinColors.Account] и толщина, не зависящая от масштаба; ego — 2dp; прочие — 1dp, полупрозрачная.
 */
@Composable
fun KinCard(
    node: KinPerson,
    detail: Int,
    scale: Double,
    ego: Boolean,
    account: Boolean,
    modifier: Modifier = Modifier,
) {
    // Font sizes below are given in dp and converted with this density, so text keeps the same
    // size as the tile whatever the user's font scale is.
    val density = LocalDensity.current
    // Computed once and shared by both layouts, so the account frame has the same thickness in
    // compact and full cards.
    val accountW = KinLayout.nonScalingWidth(scale).dp

    if (detail >= 3) {
        // Аватар на весь тайл, инициал — белым, в центре, с тенью.
        // Рамка учёта рисуется снаружи, содержимое отодвигается на её толщину.
        val framed = if (account) modifier.border(accountW, KinColors.Account, RoundedCornerShape(10.dp)).padding(accountW) else modifier
        // The clip radius is a little smaller than the frame's 10dp because the content sits inset
        // by the frame width.
        Box(modifier = framed.clip(RoundedCornerShape(9.dp)), contentAlignment = Alignment.TopStart) {
            KinAvatar(node.gender, node.avatarUrl, 46.dp, userId = node.matchedUserId)
            Text(
                text = node.initial,
                style =
                    TextStyle(
                        color = Color.White,
                        fontSize = with(density) { 18.dp.toSp() },
                        fontWeight = FontWeight.ExtraBold,
                        shadow =
                            Shadow(
                                color = Color(0x8A000000),
                                offset = Offset(0f, with(density) { 1.dp.toPx() }),
                                blurRadius = with(density) { 3.dp.toPx() },
                            ),
                    ),
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // Compact tiles stop here and never reach the name and birth-year layout below.
        return
    }

    // При detail == 2 — только первая строка имени, при detail <= 1 — все строки и, если разрешено, год рождения.
    val textLines = (if (detail >= 2) node.treeNameLines.take(1) else node.treeNameLines)
    val lifeYears =
        if (detail <= 1 && node.showBirthYearInTree && node.birthYear != null) {
            // Only the birth year is passed; the null second argument leaves out any end year.
            RuFormats.treeLifeYears(node.birthYear, null)
        } else {
            null
        }
    val nameStyle =
        TextStyle(
            color = KinColors.name(node.gender),
            fontSize = with(density) { 12.dp.toSp() },
            fontWeight = FontWeight.Bold,
            lineHeight = 1.18.em,
        )

    // Рамка: учёт → цвет учёта, ego → цвет пола, прочее → цвет пола с прозрачностью.
    val borderColor = if (account) KinColors.Account else if (ego) KinColors.border(node.gender) else KinColors.border(node.gender).copy(alpha = 0.55f)
    // Account wins over ego, so an account node that is also ego still gets the scale-independent
    // width.
    val borderW = if (account) accountW else if (ego) 2.dp else 1.dp
    val shape = RoundedCornerShape(12.dp)
    // Order matters: the shadow goes first, then the translucent fill, and the border is drawn
    // last, over the fill.
    val boxModifier =
        modifier
            .shadow(1.dp, shape)
            .background(KinColors.fill(node.gender).copy(alpha = 0.9f), shape)
            .border(borderW, borderColor, shape)

    Row(modifier = boxModifier.padding(start = 7.dp, top = 6.dp, end = 9.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Аватар и, при наличии, год под ним — по центру колонки.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            KinAvatar(node.gender, node.avatarUrl, 34.dp, userId = node.matchedUserId)
            if (lifeYears != null) {
                Text(
                    text = lifeYears,
                    style =
                        TextStyle(
                            color = KinColors.name(node.gender).copy(alpha = 0.7f),
                            fontSize = with(density) { 10.5.dp.toSp() },
                            fontWeight = FontWeight.SemiBold,
                        ),
                    maxLines = 1,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The weight gives the names whatever width the avatar column leaves, which is what lets
        // long names end in an ellipsis instead of pushing the card wider.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            if (textLines.isEmpty()) {
                Text(text = "—", style = nameStyle)
            } else {
                textLines.forEach { line ->
                    Text(text = line, style = nameStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
