/*
 * Plays a short Windows sound event for incoming messages and shows Windows toast notifications.
 * The user's chosen tone is kept in a preference store and mirrored in a state flow. Both play and
 * toast hand their work to one shared background worker, so a toast that waits up to eight seconds
 * on its PowerShell process delays any sound queued behind it. Each path rechecks desktop
 * preferences, do-not-disturb and call state on the worker, and play also rechecks the Windows
 * notification settings through allowed. Exceptions inside the worker are caught, and only toast
 * failures are logged.
 */
package ru.garsario.garsario.core.sound

import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import kotlinx.coroutines.flow.MutableStateFlow
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.DesktopPrefs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.core.push.NotificationAvatars
import ru.garsario.garsario.core.push.ToastActivation
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object MessageSounds {
  // SND_SYSTEM | SND_ALIAS | SND_NODEFAULT | SND_ASYNC
  private const val PLAY_FLAGS = 2162691

  private val prefs: KeyValuePrefs by lazy { AppDirs.prefs("message-sound") }
  /**
   * Read once on first access; a missing or unknown stored key resolves to System through fromKey.
   */
  val selection: MutableStateFlow<MessageTone> by lazy {
    MutableStateFlow(MessageTone.fromKey(prefs.getString("tone", MessageTone.System.key)))
  }
  // Single daemon worker with a bounded queue; when the queue is full the oldest task is dropped.
  private val executor = ThreadPoolExecutor(
    1, 1, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(16),
    ThreadFactory { Thread(it, "message-sound").apply { isDaemon = true } },
    ThreadPoolExecutor.DiscardOldestPolicy(),
  )
  /**
   * Each library is loaded on first use; if shell32 cannot load, allowed catches the error and
   * returns false.
   */
  private val winmm by lazy { Native.load("winmm", MessageWinmm::class.java) }
  private val shell by lazy { Native.load("shell32", MessageShell::class.java) }

  /**
   * Stores the key first and then publishes the tone to collectors of selection.
   */
  fun select(tone: MessageTone) {
    prefs.edit().putString("tone", tone.key).apply()
    selection.value = tone
  }

  // Any of these registry values set to 0 disables notification sound; the shell must also
  // report that it accepts notifications (state 5).
  fun allowed(): Boolean = runCatching {
    // Receives the state written by SHQueryUserNotificationState.
    val state = IntByReference()
    val base = "Software\\Microsoft\\Windows\\CurrentVersion\\Notifications\\Settings"
    // A registry value that does not exist counts as allowed; only an existing value equal to 0
    // blocks.
    val blocked = listOf(
      base to "NOC_GLOBAL_SETTING_TOASTS_ENABLED",
      base to "NOC_GLOBAL_SETTING_ALLOW_NOTIFICATION_SOUND",
      "$base\\ru.garsario.xion" to "Enabled",
      "$base\\ru.garsario.xion" to "SoundEnabled",
    ).any { (key, value) ->
      Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, value) &&
        Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, key, value) == 0
    }
    // Any exception thrown anywhere in this block, such as a failed registry read, makes allowed
    // return false.
    !blocked && shell.SHQueryUserNotificationState(state) == 0 && state.value == 5
  }.getOrDefault(false)

  /**
   * The tone defaults to the current selection at call time, not at the time the task runs.
   */
  fun play(tone: MessageTone = selection.value, suppressed: Boolean = false) {
    if (suppressed) return
    // If the call engine cannot be reached, this is treated as not being in a call.
    val inCall = runCatching { Xion.graph.callEngine().state.value.active }.getOrDefault(false)
    // Checking on the caller's thread avoids queueing a task that would do nothing. Silent returns
    // here, so every tone that reaches the worker has a non-null alias.
    if (inCall || tone == MessageTone.Silent || !allowed()) return
    executor.execute {
      runCatching {
        val prefs = DesktopPrefs()
        // The same conditions are checked again when the task runs, because they may have changed
        // while it waited in the queue.
        if (!prefs.sound.value || !prefs.notifications.value || prefs.dndActive || !allowed()) return@runCatching
        val played = winmm.PlaySoundW(
          WString(tone.alias!!),
          null,
          PLAY_FLAGS,
        )
        // If a non-default alias fails to play, the default notification sound is tried once; a
        // failed System tone is not retried.
        if (!played && tone != MessageTone.System) {
          winmm.PlaySoundW(WString(MessageTone.System.alias!!), null, PLAY_FLAGS)
        }
      }
    }
  }

  internal fun toastXml(
    title: String,
    text: String,
    tone: MessageTone,
    senderImage: String? = null,
    groupImage: String? = null,
    activationUrl: String? = null,
  ): String {
    // Silent, the only tone without an alias, gives silent="true"; Message gives
    // src="ms-winsoundevent:Notification.IM".
    val sound = tone.alias?.let { """src="ms-winsoundevent:$it"""" } ?: """silent="true""""
    val sender = senderImage?.let {
      """<image placement="appLogoOverride" hint-crop="circle" src="${escapeXml(it)}"/>"""
    }.orEmpty()
    // With a group image, the text sits in a second column weighted 7 against the image's 1;
    // without one, it is a plain text element.
    val body = groupImage?.let {
      """<group><subgroup hint-weight="1"><image hint-crop="circle" src="${escapeXml(it)}"/></subgroup><subgroup hint-weight="7"><text hint-wrap="true">${escapeXml(text)}</text></subgroup></group>"""
    } ?: """<text>${escapeXml(text)}</text>"""
    // A null URL, or one that ToastActivation.valid rejects, is replaced by the fixed default
    // launch target.
    val launch = activationUrl?.takeIf(ToastActivation::valid)
      ?: "heon://show"
    return """<toast activationType="protocol" launch="$launch"><visual><binding template="ToastGeneric">$sender<text>${escapeXml(title)}</text>$body</binding></visual><audio $sound/></toast>"""
  }

  fun toast(
    title: String,
    text: String,
    tone: MessageTone,
    actorAvatarUrl: String? = null,
    groupAvatarUrl: String? = null,
    activationUrl: String? = null,
  ) {
    // Taken on the caller's thread so the worker can measure how long the task waited in the
    // shared queue.
    val queuedAt = System.nanoTime()
    executor.execute {
      runCatching {
        // Toasts that waited too long in the queue are dropped.
        if (System.nanoTime() - queuedAt > TimeUnit.SECONDS.toNanos(10)) return@runCatching
        val prefs = DesktopPrefs()
        if (prefs.dndActive || !prefs.notifications.value) return@runCatching
        // Only avatars already in the cache are used. A miss starts warm for a later toast, and
        // this toast is shown without that image.
        val senderAvatar = NotificationAvatars.cached(actorAvatarUrl)
        val groupAvatar = NotificationAvatars.cached(groupAvatarUrl)
        if (senderAvatar == null) NotificationAvatars.warm(actorAvatarUrl)
        if (groupAvatar == null) NotificationAvatars.warm(groupAvatarUrl)
        // When the sound preference is off or a call is active, only the toast's sound is dropped,
        // not the toast itself.
        val effectiveTone = when {
          !prefs.sound.value || runCatching { Xion.graph.callEngine().state.value.active }.getOrDefault(false) ->
            MessageTone.Silent
          else -> tone
        }
        // The toast XML is read from stdin, so the script itself stays fixed.
        val script = "\$ErrorActionPreference='Stop';" +
          "[Console]::InputEncoding=[Text.Encoding]::UTF8;" +
          "[Windows.UI.Notifications.ToastNotificationManager,Windows.UI.Notifications,ContentType=WindowsRuntime]|Out-Null;" +
          "[Windows.Data.Xml.Dom.XmlDocument,Windows.Data.Xml.Dom,ContentType=WindowsRuntime]|Out-Null;" +
          "\$xml=New-Object Windows.Data.Xml.Dom.XmlDocument;\$xml.LoadXml([Console]::In.ReadToEnd());" +
          "\$n=[Windows.UI.Notifications.ToastNotification]::new(\$xml);" +
          "\$notifier=[Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier('ru.garsario.xion');" +
          "if(\$notifier.Setting -eq 0){\$notifier.Show(\$n)}"
        val builder = ProcessBuilder(
          "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-Command", script,
        )
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = builder.start()
        // Closing the writer ends stdin, which lets ReadToEnd in the script return.
        process.outputStream.bufferedWriter().use {
          it.write(toastXml(
            title,
            text,
            effectiveTone,
            senderAvatar?.toURI()?.toASCIIString(),
            groupAvatar?.toURI()?.toASCIIString(),
            activationUrl,
          ))
        }
        // A process still running after 8 seconds is killed and reported as a failure through
        // error.
        if (!process.waitFor(8, TimeUnit.SECONDS)) {
          process.destroyForcibly()
          error("Native toast timed out")
        }
        // Any nonzero exit counts as a failure; failures are logged with only the exception class
        // name, not the toast text.
        check(process.exitValue() == 0) { "Native toast dispatch failed" }
      }.onFailure { Log.w("MessageSounds", "Windows toast failed: ${it.javaClass.simpleName}") }
    }
  }

  /**
   * Characters below 0x20, including newlines and tabs, are removed, so "a\nb" becomes "ab". The &
   * is replaced first so that entities added later are not escaped twice: Tom & "Jo" becomes Tom
   * &amp; &quot;Jo&quot;.
   */
  private fun escapeXml(value: String): String = value
    .filter { it.code >= 0x20 }
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
}
