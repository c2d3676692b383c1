/*
 * Applies theme and appearance choices to ThemeController at once, then saves them to the server
 * in coroutines on the application scope. Before each save it captures the profile session with
 * auth.captureProfileSession() and passes that value to the session checks and the requests.
 * choose returns a Deferred that yields the outcome of remember. Appearance uploads share
 * appearanceJob, so a newer choice cancels the older upload before launching its own. The local
 * pending flag stays set until an upload succeeds; on sign-in a pending value is pushed again,
 * otherwise the appearance from the user's settings JSON is adopted.
 */
package ru.garsario.garsario.feature.themes.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.theme.ThemeMode
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Выбор темы и внешнего вида с сохранением в профиль пользователя.
 */
@Singleton
class ThemeSelector @Inject constructor(
    private val repo: ThemeRepository,
    private val themes: ThemeController,
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val local: LocalSettings,
    @ApplicationScope private val scope: CoroutineScope
) {
    /**
     * Latest appearance upload; it is cancelled and replaced before every new push.
     */
    private var appearanceJob: Job? = null

    fun choose(group: ThemeGroup, list: List<AppThemeDto>): Deferred<Boolean> {
        themes.setPair(ThemePairs.pairFor(group, list))
        val dark = themes.palette.value.isDark
        // Prefers the side matching the current palette, then light, then dark, so picked can
        // still be null.
        val picked = group.side(dark) ?: group.light ?: group.dark
        val captured = auth.captureProfileSession()
        // A default theme is stored as a null themeId: picked.isDefault gives remember(null, ...),
        // which applies DEFAULT_THEME_ID and saves themeId = null.
        return scope.async { remember(picked?.takeIf { !it.isDefault }?.id, captured) }
    }

    fun setAppearance(a: Appearance) {
        themes.setAppearance(a, pending = true)
        appearanceJob?.cancel()
        val captured = auth.captureProfileSession()
        appearanceJob = scope.launch { push(a, captured) }
    }

    fun toggleLightDark() {
        val nextDark = !themes.palette.value.isDark
        val a = themes.appearance.value
        setAppearance(a.copy(mode = if (nextDark) ThemeMode.Dark else ThemeMode.Light))
    }

    fun syncAppearanceOnSignIn(user: UserModel?) {
        if (local.appearancePending.value) {
            val a = themes.appearance.value
            appearanceJob?.cancel()
            val captured = auth.captureProfileSession()
            appearanceJob = scope.launch { push(a, captured) }
            return
        }
        // Returns early when there is no "appearance" object or fromJson yields null, so the local
        // appearance is kept.
        val remote = Appearance.fromJson(user?.settingsObject?.get("appearance") as? JsonObject) ?: return
        if (remote != themes.appearance.value) {
            themes.setAppearance(remote, pending = false)
        }
    }

    private suspend fun push(a: Appearance, captured: AccountEnd) {
        try {
            auth.checkProfileSession(captured)
            val current = auth.state.value.user?.settingsObject ?: JsonObject(emptyMap())
            // Adding a pair to the map replaces only the "appearance" key and keeps every other
            // setting.
            val updated = JsonObject(current + ("appearance" to a.toJson()))
            users.updateSettings(updated, session = captured)
            local.setAppearancePending(false) { edit ->
                auth.mutateProfileSession(captured) {
                    // Не перетирать более новую appearance, выбранную пока ждали запрос.
                    if (themes.appearance.value == a) edit()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled appearanceJob really stops instead of being swallowed by the
            // generic catch below.
            throw e
        } catch (_: Exception) {
            // флаг appearancePending остаётся — уйдёт при повторном входе
        }
    }

    /**
     * Yields the result of auth.updateUser; a failed session check or request gives false.
     */
    private suspend fun remember(themeId: String?, captured: AccountEnd): Boolean = try {
        auth.checkProfileSession(captured)
        val applyId = themeId ?: DEFAULT_THEME_ID
        // The captured epoch goes with the request so it can be tied to the session that started
        // it.
        repo.apply(applyId, RequestSessionEpoch(captured.epoch))
        auth.updateUser(captured) { it.copy(themeId = themeId) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }

    /**
     * pickForMode example: if the default theme is light and dark = true, it is skipped and the
     * first dark theme is returned; if no theme matches, the result is null.
     */
    companion object {
        const val DEFAULT_THEME_ID = "default"

        /** Единая выборка: «по умолчанию», если подходит режиму; иначе первая подходящая. */
        fun pickForMode(themes: List<AppThemeDto>, dark: Boolean): AppThemeDto? =
            themes.firstOrNull { it.isDefault }?.takeIf { it.isDark == dark }
                ?: themes.firstOrNull { it.isDark == dark }
    }
}
