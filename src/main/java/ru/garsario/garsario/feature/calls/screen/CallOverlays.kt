/*
 * Draws the overlays of the call screen: an animated network-status banner and a card for a second
 * incoming call. NetBannerView passes the current NetBanner through AnimatedContent into
 * BannerBox. It uses bannerMessage for both the shown text and the screen-reader description, so
 * the two always match. WaitingCallCard stacks a title row, a hint and three full-width
 * WaitingButton actions. Each action calls a callback from the caller, and all three share one
 * enabled flag.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.calls.engine.WaitingCall
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon

/**
 * Duration in milliseconds shared by every fade and slide of the banner, so entering and leaving
 * take equally long.
 */
private const val BANNER_MS = 250

@Composable
fun NetBannerView(banner: NetBanner?, modifier: Modifier = Modifier) {
    // Баннер — live-region целиком; описание задаётся, только если баннер есть.
    val a11y = remember<SemanticsPropertyReceiver.() -> Unit>(banner) {
        {
            // Polite is set even when banner is null, so the box stays a live region and the next
            // banner that appears is announced without cutting off current speech.
            liveRegion = LiveRegionMode.Polite
            if (banner != null) contentDescription = bannerMessage(banner)
        }
    }
    // clearAndSetSemantics drops the semantics of the icon and text inside and keeps only a11y, so
    // a reader hears the message once rather than the visible text plus the description.
    Box(modifier = modifier.fillMaxWidth().clearAndSetSemantics(a11y)) {
        // contentKey compares only the kind, so a new text of the same kind updates in place with
        // no transition; a change of kind, or to or from null, animates. The slide offset -it*3/10
        // starts or ends the content 30% of its height above, e.g. a 120 px banner moves from -36
        // px. SizeTransform(clip = false) lets the sliding content draw outside the box while it
        // resizes.
        AnimatedContent(
            targetState = banner,
            transitionSpec = {
                (fadeIn(tween(BANNER_MS, easing = EaseOut)) + slideInVertically(tween(BANNER_MS, easing = EaseOut)) { -it * 3 / 10 }) togetherWith
                    (fadeOut(tween(BANNER_MS, easing = EaseIn)) + slideOutVertically(tween(BANNER_MS, easing = EaseIn)) { -it * 3 / 10 }) using SizeTransform(clip = false)
            },
            label = "net-banner",
            contentKey = { it?.kind },
        ) { state ->
            when (state) {
                // Null draws nothing, so with the fade-out of the previous state the banner leaves
                // with the same animation it came in with.
                null -> Unit
                is NetBanner.Blocked -> BannerBox(XionIcons.syncProblem, CallColors.banner, bannerMessage(state))
                is NetBanner.Disconnected -> BannerBox(XionIcons.lan, CallColors.banner, "Связь с сервером потеряна. Повторяем подключение…")
                // Alarm banners (own network, busy microphone) are red, "restored" is green.
                else -> BannerBox(state.icon, if (state.alarm) CallColors.bannerAlarm else CallColors.bannerOk, state.text)
            }
        }
    }
}

/** The message the banner shows, which is also the one it announces. */
private fun bannerMessage(banner: NetBanner): String = when (banner) {
    is NetBanner.Blocked -> CallStrings.norm(
        if (banner.operation in listOf(CallOperation.ACCEPT, CallOperation.START, CallOperation.RESUME))
            "Нет подключения — звонок пока недоступен"
        else banner.text.ifEmpty { "Нет подключения" },
    )
    else -> banner.text
}

/**
 * Common look of every banner kind: a white icon and white text on a strip of the given colour
 * with rounded corners.
 */
@Composable
private fun BannerBox(icon: ImageVector, background: Color, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().background(background, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No icon description is needed, since NetBannerView replaces all semantics inside the
        // banner with its own description.
        Icon(icon, null, Modifier.size(28.dp), tint = Color.White)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the width left after the icon and spacer, so long messages
        // wrap instead of pushing the icon off the row.
        Text(text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Заметная карточка второго входящего вызова в звонке. Заголовок — CallTexts.waitingTitle.
 */
@Composable
fun WaitingCallCard(
    waiting: WaitingCall,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
    onAdd: () -> Unit = {},
    enabled: Boolean = true,
) {
    // The border comes after the background and before the padding, so it follows the rounded
    // outer edge of the card.
    Column(
        modifier = modifier.fillMaxWidth()
            .background(CallColors.waitingCard, RoundedCornerShape(18.dp))
            .border(2.dp, Color.White.copy(alpha = 0.24f), RoundedCornerShape(18.dp))
            .padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 14.dp),
    ) {
        // live-region: объединяем только строку заголовка, кнопки остаются отдельными нодами.
        Row(
            modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Assertive },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description; in the merged row only the title is read, and Assertive
            // makes it interrupt current speech when the card appears.
            Icon(XionIcons.phoneCallback, null, Modifier.size(28.dp), tint = CallColors.waitingIcon)
            Spacer(Modifier.width(10.dp))
            Text(CallTexts.waitingTitle(waiting), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(6.dp))
        Text("Можно удержать нынешний разговор или добавить звонящего в него.", color = CallColors.textSecondary, fontSize = 16.sp, style = MaterialTheme.typography.bodyLarge)

        Spacer(Modifier.height(12.dp))
        // Вертикальная стопка полной ширины: 3 действия разной длины.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // All three buttons take the same enabled flag, so the card turns every action on or
            // off together. onAdd defaults to an empty lambda, so the add button is shown and
            // clickable even when the caller passes no handler.
            WaitingButton("Удержать и ответить", XionIcons.call, CallColors.answer, onAccept, Modifier.fillMaxWidth(), enabled)
            WaitingButton("Добавить в текущий звонок", XionIcons.personAddAlt1, CallColors.answer, onAdd, Modifier.fillMaxWidth(), enabled)
            WaitingButton("Отклонить", XionIcons.callEnd, CallColors.decline, onDecline, Modifier.fillMaxWidth(), enabled)
        }
    }
}

/**
 * heightIn(min = 56.dp) keeps each button at least 56 dp tall but lets it grow with a larger font
 * scale.
 */
@Composable
private fun WaitingButton(label: String, icon: ImageVector, color: Color, onClick: () -> Unit, modifier: Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) {
        // The icon has no description because the label beside it already names the action.
        Icon(icon, null, Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
        // maxLines = 1 with ellipsis cuts a long label, such as the add action, on narrow screens
        // instead of making the button taller.
        Text(label, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
