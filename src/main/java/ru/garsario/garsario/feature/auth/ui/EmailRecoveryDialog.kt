/*
 * Drives a two-step email flow in one dialog: a password reset for a signed-out user, or binding a
 * recovery address to the current account. All state lives in remembered MutableStates that the
 * composable hands to the plain functions load, request and confirm. Each of these validates
 * synchronously, sets busy, launches a coroutine on the composition's scope and clears busy in
 * finally. A one-second tick feeds a clock snapshot into every action and countdown. fail turns
 * errors into text and, on HTTP 429, sets a retry deadline that all three actions honour.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository
import ru.garsario.garsario.feature.auth.data.RecoveryChallenge
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.TextButton

/** Владелец для восстановления без входа: запросы пароля его не отправляют. */
private val SIGNED_OUT = AccountEnd(-1, -1)

/**
 * Восстановление пароля по почте ([binding] = false, без входа) или привязка почты для
 * восстановления к своему аккаунту ([binding] = true): адрес → код из письма → подтверждение.
 */
@Composable
internal fun EmailRecoveryDialog(
    repository: EmailRecoveryRepository,
    binding: Boolean,
    onDismiss: () -> Unit,
) {
    // Captured once per dialog instance and reused for every request, even if the session changes
    // later.
    val captured = remember { repository.captureOwner() }
    if (binding && captured == null) {
        // Сессии нет — привязывать не к чему.
        LaunchedEffect(Unit) { onDismiss() }
        // Returning draws nothing while the effect above asks the caller to dismiss; calling
        // onDismiss directly here would run it during composition.
        return
    }
    // Password recovery uses the SIGNED_OUT placeholder; load and confirm compare the owner
    // against it to tell the modes apart.
    val owner = captured ?: SIGNED_OUT
    val scope = rememberCoroutineScope()
    // Reading tick.value here subscribes this composable, so each ticker update recomposes it and
    // rebuilds the actions with a fresh clock.
    val tick = remember { mutableStateOf(System.currentTimeMillis()) }
    val clock = tick.value
    val available = remember { mutableStateOf(true) }
    val verifiedEmail = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Absolute time in milliseconds before which no action may start; fail sets it after a 429,
    // and zero means no wait.
    val retryAt = remember { mutableStateOf(0L) }
    val error = remember { mutableStateOf("") }
    val challenge = remember { mutableStateOf<RecoveryChallenge?>(null) }
    val target = remember { mutableStateOf("") }
    // Address the current challenge was issued for; confirm compares it with the edited field, so
    // a code is not confirmed for a different address.
    val requestedTarget = remember { mutableStateOf("") }
    // Deadlines in epoch milliseconds, computed from the challenge's second counts when the
    // challenge arrives.
    val resendAt = remember { mutableStateOf(0L) }
    val expiresAt = remember { mutableStateOf(0L) }
    val currentPassword = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val finished = remember { mutableStateOf(false) }
    val colors = rememberAuthColors()

    // Keyed on Unit, so it runs once: the load action is invoked with the first clock, then a
    // ticker runs until the dialog leaves composition and this effect is cancelled.
    LaunchedEffect(Unit) {
        LoadEmailRecoveryAction(repository, owner, verifiedEmail, available, scope, busy, clock, retryAt, error, tick)()
        while (true) {
            delay(1_000)
            tick.value = System.currentTimeMillis()
        }
    }
    // Request and resend are built from the same arguments on every recomposition, so each one
    // carries the latest clock.
    val request = RequestEmailRecoveryAction(
        binding, challenge, target, requestedTarget, clock, resendAt, currentPassword, owner, repository,
        expiresAt, code, scope, busy, retryAt, error, tick,
    )
    val resend = ResendEmailRecoveryAction(
        binding, challenge, target, requestedTarget, clock, resendAt, currentPassword, owner, repository,
        expiresAt, code, scope, busy, retryAt, error, tick,
    )
    val confirm = ConfirmEmailRecoveryAction(
        challenge, clock, expiresAt, code, newPassword, owner, repository, verifiedEmail, repeat, target,
        requestedTarget, finished, scope, busy, retryAt, error, tick,
    )
    // The code step lasts from a received challenge until success; confirm clears the challenge
    // and sets finished together.
    val codeStep = challenge.value != null && !finished.value

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (binding) "Почта для восстановления" else "Восстановление пароля") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Branch order matters: a finished flow wins over unavailability, which wins over
                // the form.
                when {
                    finished.value -> Text(
                        if (binding) "Почта ${verifiedEmail.value} подтверждена"
                        else "Пароль изменён. Войдите с новым паролем.",
                    )
                    !available.value -> Text("Восстановление по почте сейчас недоступно")
                    else -> {
                        if (binding && verifiedEmail.value.isNotEmpty()) {
                            Text("Подтверждённая почта: ${verifiedEmail.value}")
                        }
                        RecoveryField(target, if (binding) "Новая почта" else "Телефон или логин", colors)
                        // The current password is asked for only before the code step, since
                        // request reads it and confirm does not.
                        if (binding && !codeStep) RecoveryField(currentPassword, "Текущий пароль", colors, secret = true)
                        if (codeStep) {
                            challenge.value?.message?.takeIf { it.isNotEmpty() }?.let { Text(it) }
                            RecoveryField(code, "Код из письма", colors, digits = true)
                            if (!binding) {
                                RecoveryField(newPassword, "Новый пароль", colors, secret = true)
                                RecoveryField(repeat, "Повторите пароль", colors, secret = true)
                            }
                            // Ceiling of the remaining seconds: 1500 ms left gives (1500 + 999) /
                            // 1000 = 2, and any value up to 0 ms gives 0 or less, which enables
                            // resend.
                            val wait = (resendAt.value - clock + 999) / 1_000
                            TextButton(onClick = resend, enabled = !busy.value && wait <= 0) {
                                Text(if (wait > 0) "Отправить снова через $wait с" else "Отправить снова")
                            }
                        }
                    }
                }
                // Shown under any step; each action overwrites it during validation.
                if (error.value.isNotEmpty()) {
                    Text(error.value, color = colors.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            when {
                // Once the flow is finished or unavailable there is nothing to submit, so the only
                // action is closing.
                finished.value || !available.value -> Button(onClick = onDismiss) { Text("Закрыть") }
                codeStep -> SubmitButton("Подтвердить", busy.value, confirm)
                else -> SubmitButton("Получить код", busy.value, request)
            }
        },
        dismissButton = {
            if (!finished.value) TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    )
}

/**
 * secret wins over digits for the keyboard and the mask; non-secret fields, the code field
 * included, get the email icon.
 */
@Composable
private fun RecoveryField(
    state: MutableState<String>,
    label: String,
    colors: AuthColors,
    secret: Boolean = false,
    digits: Boolean = false,
) {
    AuthTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = label,
        leadingIcon = if (secret) XionIcons.lockOutline else XionIcons.alternateEmail,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                secret -> KeyboardType.Password
                digits -> KeyboardType.Number
                else -> KeyboardType.Email
            },
        ),
        colors = colors,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/** Возможность восстановления и (при привязке) уже подтверждённая почта. */
internal fun load(
    repository: EmailRecoveryRepository,
    owner: AccountEnd,
    verifiedEmail: MutableState<String>,
    available: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    clock: Long,
    retryAt: MutableState<Long>,
    error: MutableState<String>,
    tick: MutableState<Long>,
) {
    // Skipped silently while another action runs or a 429 wait is pending; clock is the snapshot
    // from the caller's composition.
    if (busy.value || clock < retryAt.value) return
    // Set before launching, so a second call in the same frame sees busy and returns.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            available.value = repository.available()
            // Only a captured owner has an address to read; an unverified address is shown as
            // none.
            if (owner != SIGNED_OUT) {
                val current = repository.email(owner)
                verifiedEmail.value = if (current.verified) current.email.orEmpty() else ""
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, retryAt, error)
        } finally {
            // Clearing busy and bumping tick in finally recomputes the clock-based guards at once,
            // instead of waiting up to a second.
            busy.value = false
            tick.value = System.currentTimeMillis()
        }
    }
}

/** Запросить код на почту: новую почту при привязке, иначе код сброса пароля. */
internal fun request(
    binding: Boolean,
    challenge: MutableState<RecoveryChallenge?>,
    target: MutableState<String>,
    requestedTarget: MutableState<String>,
    clock: Long,
    resendAt: MutableState<Long>,
    currentPassword: MutableState<String>,
    owner: AccountEnd,
    repository: EmailRecoveryRepository,
    expiresAt: MutableState<Long>,
    code: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    retryAt: MutableState<Long>,
    error: MutableState<String>,
    tick: MutableState<Long>,
) {
    val value = target.value.trim()
    if (busy.value) return
    // The resend wait applies only to the address the live challenge was sent to. With resendAt 30
    // s ahead, resending to the same address waits, but a different address does not. retryAt
    // always applies.
    val waitUntil = maxOf(retryAt.value, if (challenge.value != null && requestedTarget.value == value) resendAt.value else 0L)
    // The first failing check wins, so an empty address is reported before a missing password or a
    // pending wait.
    error.value = when {
        value.isEmpty() -> if (binding) "Введите почту" else "Введите телефон или логин"
        binding && currentPassword.value.isEmpty() -> "Введите текущий пароль"
        clock < waitUntil -> "Повторите через ${(waitUntil - clock + 999) / 1_000} с"
        else -> ""
    }
    if (error.value.isNotEmpty()) return
    busy.value = true
    scope.launch {
        try {
            val sent = if (binding) {
                repository.requestEmail(owner, value, currentPassword.value)
            } else {
                repository.requestPassword(value)
            }
            // Deadlines start when the reply arrives, not when the button was pressed.
            val now = System.currentTimeMillis()
            challenge.value = sent
            requestedTarget.value = value
            // A new challenge invalidates any code typed for the previous one.
            code.value = ""
            // The 1_000L factor makes the product Long, so large second counts cannot overflow
            // Int.
            resendAt.value = now + sent.resendAfter * 1_000L
            expiresAt.value = now + sent.expiresIn * 1_000L
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, retryAt, error)
        } finally {
            busy.value = false
            tick.value = System.currentTimeMillis()
        }
    }
}

/** Подтвердить код: при входе — привязать почту, без входа — задать новый пароль. */
internal fun confirm(
    challenge: MutableState<RecoveryChallenge?>,
    clock: Long,
    expiresAt: MutableState<Long>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    owner: AccountEnd,
    repository: EmailRecoveryRepository,
    verifiedEmail: MutableState<String>,
    repeat: MutableState<String>,
    target: MutableState<String>,
    requestedTarget: MutableState<String>,
    finished: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    retryAt: MutableState<Long>,
    error: MutableState<String>,
    tick: MutableState<Long>,
) {
    // No challenge means no code step, so there is nothing to confirm.
    val sent = challenge.value ?: return
    if (busy.value) return
    val binding = owner != SIGNED_OUT
    error.value = when {
        // Editing the address after requesting voids the code: the trimmed field must equal what
        // was sent.
        target.value.trim() != requestedTarget.value -> "Адрес изменился — запросите новый код"
        // A clock equal to expiresAt already counts as expired.
        clock >= expiresAt.value -> "Код истёк — запросите новый"
        clock < retryAt.value -> "Повторите через ${(retryAt.value - clock + 999) / 1_000} с"
        code.value.isBlank() -> "Введите код"
        // The length and match checks apply only to a password reset; binding needs just the code.
        !binding && newPassword.value.length < MIN_PASSWORD_LENGTH -> "Минимум $MIN_PASSWORD_LENGTH символов"
        !binding && newPassword.value != repeat.value -> "Пароли не совпадают"
        else -> ""
    }
    if (error.value.isNotEmpty()) return
    busy.value = true
    scope.launch {
        try {
            if (binding) {
                // The address returned by the server is what the finished text shows.
                verifiedEmail.value = repository.confirmEmail(owner, sent.challengeId, code.value.trim()).email
            } else {
                repository.confirmPassword(sent.challengeId, code.value.trim(), newPassword.value)
            }
            // Success clears the challenge and the secrets before finished flips, leaving no code
            // step behind. On failure the challenge stays, so the user can try again.
            challenge.value = null
            code.value = ""
            newPassword.value = ""
            repeat.value = ""
            finished.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, retryAt, error)
        } finally {
            busy.value = false
            tick.value = System.currentTimeMillis()
        }
    }
}

/** Текст ошибки; на 429 — пауза по Retry-After (иначе минута). */
private fun fail(e: Exception, retryAt: MutableState<Long>, error: MutableState<String>) {
    // The message text comes from ApiErrors for any failure; only a 429 also sets a wait.
    error.value = ApiErrors.message(e)
    if (ApiErrors.status(e) == 429) {
        // Only a whole-seconds Retry-After is read. "120" gives a 120 000 ms wait, while a date
        // form, junk or a missing header falls back to 60 s.
        val seconds = (e as HttpException).response()?.headers()?.get("Retry-After")?.toLongOrNull() ?: 60L
        retryAt.value = System.currentTimeMillis() + seconds * 1_000L
    }
}
