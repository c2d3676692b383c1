/*
 * Shows a full-screen screen where the user must accept the app's rules. TermsGateHost gets a
 * per-user view model from the DI graph and collects its state. It renders TermsScreen only while
 * that state says acceptance is required and no call is active, and it swallows Back while shown.
 * TermsScreen holds no state of its own: it draws TERMS_POINTS, links to the full texts, an
 * optional error and two buttons that forward to the view model's accept and logout. Both buttons
 * are disabled while either action is running, so neither can be tapped again mid-request.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.brand.ChionLogo
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.BackHandler

/** Короткие правила использования — простыми словами, то самое «коротко». */
val TERMS_POINTS: List<Pair<ImageVector, String>> = listOf(
    XionIcons.FamilyRestroomOutlined to "HEON — для общения родни. Относитесь друг к другу с уважением.",
    XionIcons.ErrorOutline to "Запрещены оскорбления, угрозы, травля, разжигание ненависти, непристойный и жестокий контент, спам.",
    XionIcons.ShieldOutlined to "На любое сообщение, статус, запись, комментарий или человека можно пожаловаться. Администратор рассмотрит жалобу в течение суток: удалит недопустимое и заблокирует нарушителя.",
    XionIcons.RemoveCircleOutline to "Любого человека можно заблокировать — его сообщения и звонки перестанут к вам приходить.",
    XionIcons.DeleteOutline to "Удалить аккаунт можно в любой момент: Настройки → Безопасность → «Удалить аккаунт»."
)

/**
 * Гейт «согласие с правилами»: пока правила не приняты (`state.required`) и нет активного
 * звонка, показывает [TermsScreen] на весь экран. Исчезает вместе с `required` из стейта.
 */
@Composable
fun TermsGateHost(userId: String, callActive: Boolean) {
    // ViewModel берётся из DI-графа; ключ привязан к пользователю.
    val initializer = remember<CreationExtras.() -> TermsGateViewModel> {
        {
            // The view model is looked up by its class in the graph's view-model map. A missing
            // entry fails at once through error(), which throws IllegalStateException and names
            // the class, instead of carrying a null forward.
            val provider = Xion.graph.viewModels()[TermsGateViewModel::class.java]
                ?: error("${TermsGateViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
            // The SavedStateHandle built from these CreationExtras is passed to
            // SavedStateHolder.with around provider.get(). The cast assumes the provider yields a
            // TermsGateViewModel; any other type throws ClassCastException.
            SavedStateHolder.with(createSavedStateHandle()) { provider.get() as TermsGateViewModel }
        }
    }
    // The key contains userId, so each user gets a separate instance in the same ViewModelStore.
    // For example, after switching from user "a" to "b", the lookup uses "terms-gate:b" and does
    // not reuse a's state. The remembered initializer runs only when no instance exists yet for
    // that key.
    val vm: TermsGateViewModel = viewModel(key = "terms-gate:$userId", initializer = initializer)
    // With the default minimum state of STARTED, collection pauses while the lifecycle is below
    // it. The value held at that point keeps being used until collection resumes.
    val state by vm.state.collectAsStateWithLifecycle()
    // Во время звонка гейт не показываем — он появится после окончания звонка.
    if (!state.required || callActive) return
    // Back перехватываем и ничего не делаем: закрыть гейт без решения нельзя.
    BackHandler { /* заблокировано: правила обязательны */ }
    // TermsScreen receives only the state and two callbacks, so it never touches the view model
    // directly.
    TermsScreen(
        state = state,
        onAccept = vm::accept,
        onLogout = vm::logout
    )
}

/** Заголовок + [TERMS_POINTS] + кнопки «Принимаю» (заполнена) и «Выйти» (текстовая). */
@Composable
fun TermsScreen(
    state: TermsGateState,
    onAccept: () -> Unit,
    onLogout: () -> Unit
) {
    // The returned function is invoked with a URL from state.urls when either link button is
    // tapped.
    val open = rememberOpenLegal()
    val scheme = MaterialTheme.colorScheme
    Surface(modifier = Modifier.fillMaxSize(), color = scheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChionLogo(size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Text("Правила HEON", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Чтобы пользоваться приложением, примите правила. Коротко:",
                style = MaterialTheme.typography.bodyLarge,
                color = scheme.onSurfaceVariant
            )
            Spacer(Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each Pair is destructured into an icon and its text. The list order is the
                // display order.
                TERMS_POINTS.forEach { (icon, text) -> RulePoint(icon, text) }
            }
            Spacer(Modifier.height(20.dp))
            Text("Полные тексты:", style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = { open(state.urls.terms) }) { Text("Пользовательское соглашение") }
            TextButton(onClick = { open(state.urls.privacy) }) { Text("Политика конфиденциальности") }
            Spacer(Modifier.height(16.dp))
            // The error line and the spacer after it appear only when error is non-null. A null
            // error adds nothing to the layout.
            if (state.error != null) {
                Text(
                    state.error,
                    color = scheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
            }
            // The enabled check uses both accepting and loggingOut, so starting either action
            // locks both buttons until the state clears that flag.
            Button(
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !state.accepting && !state.loggingOut
            ) {
                // While accepting, a 22dp spinner replaces the label. The 52dp minimum height
                // stops the button from changing size when its content swaps.
                if (state.accepting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current
                    )
                } else {
                    Text("Принимаю", style = MaterialTheme.typography.titleMedium)
                }
            }
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !state.accepting && !state.loggingOut
            ) {
                // The label switches to the in-progress text only while loggingOut is true. The
                // same enabled rule keeps the button inert during that time.
                Text(
                    if (state.loggingOut) "Выходим…" else "Выйти",
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * The icon has a null contentDescription, so only the text carries meaning for accessibility. Top
 * alignment keeps the icon level with the first line of wrapped text. weight(1f) gives the text
 * the width left after the 24dp icon and the 14dp spacer, so long rules wrap instead of
 * overflowing.
 */
@Composable
private fun RulePoint(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(14.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}
