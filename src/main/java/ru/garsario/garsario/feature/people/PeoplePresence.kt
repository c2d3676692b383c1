/*
 * Feeds live online status to the People tab. The contacts currently visible in a lazy list become
 * normalized user ids, and a separate on/off flow combines lifecycle resume, window focus and the
 * selected home tab. Both flows go to vm.presence.observe, and its result is collected as the set
 * of online ids that rememberPeoplePresence returns. ContactAvatar takes one person's online flag
 * and draws a green halo and ring around the avatar.
 */
package ru.garsario.garsario.feature.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.avatar.avatarUserId

/**
 * Нормализованные user id контактов, чьи ключи ([Person.id]) сейчас видны в списке.
 * Контакты без валидного user id ([avatarUserId] вернул null) отбрасываются.
 */
fun visiblePeopleIds(people: List<Person>, keys: Set<Any>): Set<String> = people
    .asSequence()
    .filter { it.id in keys }
    .mapNotNull { avatarUserId(it.id) }
    .toSet()

/** Присутствие активно, только пока экран resumed, окно в фокусе и открыта вкладка контактов. */
fun peoplePresenceActive(resumed: Boolean, focused: Boolean, tab: HomeTab): Boolean =
    resumed && focused && tab == HomeTab.Contacts

/**
 * Live-присутствие вкладки «Люди».
 *
 * Возвращает нормализованные user id видимых на экране контактов, которые сейчас в сети.
 * Видимые id и признак активности передаются в [PeoplePresenceViewModel].
 */
@Composable
fun rememberPeoplePresence(list: LazyListState, people: List<Person>): Set<String> {
    // The initializer runs only when this owner's ViewModelStore has no PeoplePresenceViewModel
    // yet; later compositions get the stored instance back.
    val vm: PeoplePresenceViewModel = viewModel {
        // The provider is looked up by class in the graph's ViewModel map. A missing entry throws
        // IllegalStateException at first creation instead of yielding null.
        val provider = Xion.graph.viewModels()[PeoplePresenceViewModel::class.java]
            ?: error(
                "${PeoplePresenceViewModel::class.java.name} нет в графе: " +
                    "класс должен быть `@Inject constructor(...) : ViewModel()`"
            )
        // The instance is created inside SavedStateHolder.with, which is handed the
        // SavedStateHandle that createSavedStateHandle builds from this ViewModel's creation
        // extras.
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as PeoplePresenceViewModel }
    }
    // Свежие контакты и фокус окна читаются из snapshotFlow через обновляемые состояния,
    // поэтому поток не пересоздаётся при их изменении.
    val latest = rememberUpdatedState(people)
    val window = LocalWindowInfo.current
    val focus = rememberUpdatedState(window.isWindowFocused)
    // Starts false, so presence stays inactive until the first resume.
    val resumedFlow = remember { MutableStateFlow(false) }
    // Pause or leaving composition sets it back to false, which turns presence off.
    LifecycleResumeEffect(vm) {
        // Keyed on vm, so a new ViewModel registers the resume and pause callbacks again.
        resumedFlow.value = true
        onPauseOrDispose { resumedFlow.value = false }
    }
    // The flows are rebuilt only when vm or list changes. People and focus come through updated
    // states.
    val online by remember(vm, list) {
        // This re-runs on every scroll layout change. distinctUntilChanged skips emissions while
        // the same contacts stay visible.
        val ids = snapshotFlow {
            // Example: visible keys {a, b, header} with people a, b and c give the user ids of a
            // and b. The header matches no Person.id, c is off screen, and a person whose id fails
            // avatarUserId is dropped. Nothing matches unless list items are keyed by Person.id.
            visiblePeopleIds(latest.value, list.layoutInfo.visibleItemsInfo.map { it.key }.toSet())
        }.distinctUntilChanged()
        // combine emits only after all three sources have produced a value, and passes them in as
        // resumed, focused, tab. Switching to another tab emits false even while the screen is
        // resumed and focused.
        val active = combine(resumedFlow, snapshotFlow { focus.value }, vm.tabs.current, ::peoplePresenceActive)
            .distinctUntilChanged()
        // The flow from observe is built once per vm and list pair, so scrolling and new contacts
        // reach it only through the ids flow.
        vm.presence.observe(ids, active)
    }.collectAsStateWithLifecycle(initialValue = emptySet())
    // The first frame sees an empty set, so no contact shows online until observe emits. Below
    // STARTED, collection stops and the last set is kept.
    return online
}

/**
 * Аватар контакта с live-статусом «в сети»: пока контакт онлайн, вокруг [UserAvatar] рисуются
 * зелёный ореол и тонкое кольцо. Семантика — stateDescription «В сети».
 */
@Composable
fun ContactAvatar(person: Person, online: Boolean) {
    // Присутствие рисуем только для контакта с валидным user id.
    val live = online && avatarUserId(person.id) != null
    val ringColor = Color(0xFF39BC70) // #39BC70 — зелёный «в сети»
    Box(
        modifier = Modifier
            .size(44.dp)
                .drawBehind {
                    // When live is false this block draws nothing, so an offline contact gets the
                    // bare avatar.
                    if (live) {
                        // With glowRadius about 27.7dp, the gradient stops fall at about 22dp,
                        // where the solid color ends at the avatar edge, then 24.4dp with alpha
                        // 0.30, and 27.7dp, which is transparent.
                        val strength = 0.58f
                        // copy replaces the alpha rather than multiplying it. The ring therefore
                        // ends at alpha 0.72 and the middle halo stop at 0.30, neither scaled by
                        // 0.58.
                        val color = ringColor.copy(alpha = strength)
                        // This is half of the 44dp size, so the ring traces the avatar's edge.
                        val radius = 22.dp.toPx()
                        // The 1dp stroke is centered on the 22dp radius, spanning about 21.5dp to
                        // 22.5dp from the center.
                        val ringWidth = 1.dp.toPx()
                        // glowRadius is about 27.7dp for the 22dp radius, so the halo reaches
                        // roughly 5.7dp past the 44dp box. drawBehind does not clip, so it shows
                        // outside the box.
                        val glowRadius = radius * 1.2592592f

                        // Ореол: ровный цвет до края аватара, дальше плавно гаснет до прозрачного.
                        val haloBrush = Brush.radialGradient(
                            0.00f to color,
                            0.7941176f to color,
                            0.88235295f to color.copy(alpha = 0.30f),
                            1.00f to Color.Transparent,
                            center = center,
                            radius = glowRadius,
                        )
                        // The halo is drawn before the ring, so the ring stays on top of it.
                        drawCircle(brush = haloBrush, radius = glowRadius)

                        // Основная линия контура.
                        drawCircle(
                            color = color.copy(alpha = 0.72f),
                            radius = radius,
                            style = Stroke(width = ringWidth),
                        )
                    }
                }
                .semantics { if (live) stateDescription = "В сети" },
                contentAlignment = Alignment.Center,
        ) {
            // drawBehind paints under the content, so the avatar covers the halo's inner part.
            UserAvatar(
                name = person.name,
                url = person.avatarUrl,
                size = 44.dp,
                userId = person.id,
            )
        }
}
