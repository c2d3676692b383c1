/*
 * Keeps the auto-download policy as JSON in a key-value store and exposes it as a StateFlow. Each
 * setter reads, modifies and saves one network's profile under the instance lock. publish runs a
 * write only while holding that same lock and only if the current policy still allows at least the
 * given byte count, so no setter can change the policy mid-write.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs

@Singleton
class AutoDownloadSettings(private val prefs: KeyValuePrefs) {
    /**
     * Config is read once, during construction. Later edits to prefs are seen only through save.
     */
    private val mutableConfig = MutableStateFlow(readConfig())

    val config: StateFlow<AutoDownloadConfig> = mutableConfig.asStateFlow()

    /**
     * Used for injection and opens the store under a fixed name. The primary constructor takes a
     * store directly.
     */
    @Inject
    constructor() : this(AppDirs.prefs("media_auto_download_090"))

    @Synchronized
    internal fun publish(
        network: AutoNetwork,
        kind: AutoMediaKind,
        minBytes: Long,
        write: () -> Unit,
    ) {
        // Null limit counts as 0, so a disabled network or kind cancels any write with minBytes
        // above 0. The check and the write share the setters' lock, so the policy cannot change
        // between them.
        if ((mutableConfig.value.maxBytes(network, kind) ?: 0L) < minBytes) throw CancellationException(
            "Automatic media policy changed",
        )
        write()
    }

    @Synchronized
    fun setProfile(network: AutoNetwork, profile: AutoDownloadProfile) {
        // withProfile throws IllegalStateException for UNKNOWN and OFFLINE before anything is
        // saved.
        save(mutableConfig.value.withProfile(network, profile))
    }
    /**
     * Every read-modify-write of a profile runs under one lock. requireProfile throws
     * IllegalArgumentException when the network has no profile.
     */
    @Synchronized
    fun setEnabled(network: AutoNetwork, enabled: Boolean) =
        setProfile(network, requireProfile(network).copy(enabled = enabled))
    @Synchronized
    fun setMedia(network: AutoNetwork, kind: AutoMediaKind, enabled: Boolean) =
        setProfile(network, requireProfile(network).withMedia(kind, enabled))
    @Synchronized
    fun setLimitMiB(network: AutoNetwork, limitMiB: Int) =
        setProfile(network, requireProfile(network).copy(limitMiB = limitMiB))

    private fun requireProfile(network: AutoNetwork): AutoDownloadProfile =
        requireNotNull(mutableConfig.value.profile(network)) { "Network has no configurable profile" }

    private fun save(value: AutoDownloadConfig) {
        val previous = prefs.getString(CONFIG_KEY, null)
        // A failed commit tries to restore the previous string, then throws IllegalStateException.
        // The flow is set only after a successful commit.
        check(prefs.edit().putString(CONFIG_KEY, policyJson.encodeToString(value)).commit()) {
            prefs.edit().putString(CONFIG_KEY, previous).commit()
            "Auto-download settings could not be saved"
        }
        mutableConfig.value = value
    }

    private fun readConfig(): AutoDownloadConfig {
        // A missing key gives the default config.
        if (!prefs.contains(CONFIG_KEY)) return AutoDownloadConfig()
        return runCatching {
            // A stored limit outside AUTO_DOWNLOAD_LIMITS_MIB makes the profile's init throw while
            // decoding. That also leads to the all-off fallback below.
            policyJson.decodeFromString<AutoDownloadConfig>(requireNotNull(prefs.getString(CONFIG_KEY, null)))
        }.getOrElse {
            // Unreadable stored JSON turns everything off. The last two profiles keep a 5 MiB
            // limit.
            AutoDownloadConfig(
                AutoDownloadProfile(enabled = false),
                AutoDownloadProfile(enabled = false, limitMiB = 5),
                AutoDownloadProfile(enabled = false, limitMiB = 5),
            )
        }
    }

    companion object {
        /**
         * Changing this key makes readConfig miss the saved settings and return the default
         * config.
         */
        const val CONFIG_KEY = "config"
    }
}
