/*
 * Ties socket lifecycle, presence reports, theme refreshes and settings updates to the auth
 * session. start() launches collectors on the application scope. Auth status changes connect or
 * tear down the socket. Confirmed bearers reconnect it. Incoming socket events may restore the
 * theme or apply settings. Foreground changes and reconnects send presence reports. Theme restores
 * read the signed-in user when their coroutine runs, not when the triggering event arrived.
 */
package ru.garsario.garsario.feature.realtime

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.DeviceRegistration
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.themes.data.AppThemeDto
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.feature.themes.data.ThemeRepository
import ru.garsario.garsario.feature.themes.data.ThemeSelector

/**
 * Glue between backend realtime events, the session lifecycle, and the global theme listener.
 * The socket is connected from auth state transitions, once a session has been resolved.
 */
@Singleton
class RealtimeCoordinator @Inject internal constructor(
    private val auth: AuthRepository,
    private val tokens: TokenStorage,
    private val socket: SocketService,
    private val themes: ThemeController,
    private val themeRepo: ThemeRepository,
    private val themeSelector: ThemeSelector,
    private val settings: AppSettingsRepository,
    private val devices: DeviceRegistration,
    private val visibility: AppVisibility,
    @ApplicationScope private val scope: CoroutineScope,
) {
  /**
   * Set by the first start() so that later calls return before launching a second set of
   * collectors.
   */
  private var started = false

  fun start() {
    if (started) return
    started = true

    scope.launch {
      // distinctUntilChanged keeps a state update with the same status, such as a changed user,
      // from re-running onSignedIn. Unknown leaves the socket untouched until a session is
      // resolved.
      auth.state.map { it.status }.distinctUntilChanged().collect { status ->
        when (status) {
          AuthStatus.Authenticated -> onSignedIn()
          AuthStatus.Unauthenticated -> onSignedOut()
          AuthStatus.Unknown -> Unit
        }
      }
    }

    scope.launch {
      // A confirmed bearer (a verified /me or an accepted refresh) reopens a socket that was opened
      // with an older token and is down; a live socket is kept (SocketService.connect).
      auth.confirmation.filterNotNull().collect { socket.connect(it.confirmedBearer) }
    }

    scope.launch {
      socket.events.collect { event -> onEvent(event) }
    }

    reportPresence()
  }

  /** Report the app's foreground/background state to the backend on every (re)connect and change. */
  private fun reportPresence() {
    visibility.start()
    // Each connected event becomes a Unit tick. The seeded tick from onStart lets combine emit the
    // current foreground value before any connect event arrives.
    val connects = socket.events.filter { it.name == "socket:connected" }.map { }
        .onStart { emit(Unit) }
    scope.launch {
      combine(visibility.foreground, connects) { fg, _ -> fg }
          .collect { fg -> if (socket.isConnected()) socket.emit(PRESENCE_STATE, buildJsonObject { put("active", fg) }) }
    }
  }

  private fun onSignedIn() {
    // With no stored access token nothing connects here. The confirmation collector can still
    // connect later with a confirmed bearer.
    tokens.accessToken()?.let { socket.connect(it) }
    themeSelector.syncAppearanceOnSignIn(auth.state.value.user)
    restoreTheme()
    scope.launch { devices.registerCurrent() }
  }

  private fun onSignedOut() {
    socket.disconnect()
    socket.clearPendingEmits()
  }

  private fun onEvent(e: SocketEvent) {
    val obj = e.data as? JsonObject
    when (e.name) {
      "unauthorized" -> Unit
      "theme:updated", "theme:created" -> obj?.let { if (touchesOurPair(it)) restoreTheme() }
      "theme:default" -> if (auth.state.value.user?.themeId == null) restoreTheme()
      "theme:deleted" -> {
        // A missing or non-primitive id yields null, and that null is passed to pair.contains as
        // is.
        val id = (obj?.get("id") as? JsonPrimitive)?.content
        if (themes.pair.value.contains(id)) restoreTheme()
      }
      "settings:updated" -> obj?.let {
        // containsKey separates an absent key, which leaves heritage untouched, from an explicit
        // null or non-string value, which is applied as null.
        if (it.containsKey("heritageImageUrl")) {
          val v = (it["heritageImageUrl"] as? JsonPrimitive)?.let { p -> if (p.isString) p.content else null }
          settings.applyHeritage(v)
        }
        // An absent or unparsable value leaves the setting unchanged.
        it.int("statusPhotoSeconds")?.let(settings::applyStatusPhotoSeconds)
        it.int("statusTtlHours")?.let(settings::applyStatusTtlHours)
      }
    }
  }

  private fun restoreTheme() {
    scope.launch { themeRepo.restoreUserTheme(auth.state.value.user) }
  }

  private fun touchesOurPair(data: JsonObject): Boolean {
    // A payload that fails to decode counts as not touching the pair, so the exception does not
    // escape into the event collector.
    val theme = runCatching { xionJson.decodeFromJsonElement(AppThemeDto.serializer(), data) }.getOrNull()
        ?: return false
    val pair = themes.pair.value
    // Matches by id within the current pair, or by the pair key derived from the incoming theme.
    // So a theme that is not yet in the pair but shares its key also triggers a restore.
    return pair.contains(theme.id) || ThemePairs.keyOf(theme) == pair.key
  }

  private fun JsonObject.int(key: String): Int? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Falls back to parsing the content as a double and truncating it. So 12.9 or "12.9" gives 12,
    // "abc" gives null, and values beyond Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE.
    return p.intOrNull ?: run { val d = p.content.toDoubleOrNull(); d?.toInt() }
  }

  private companion object {
    /** Event through which the client reports whether the app is in the foreground. */
    const val PRESENCE_STATE = "presence:state"
  }
}
