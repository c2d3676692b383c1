/*
 * Holds one account's contact aliases as a map published through a state flow, seeded from a
 * cached snapshot and then from a fetched one. refresh reads the cache only while no revision is
 * held. It then fetches and accepts a snapshot whose revision is not below the held one, passing
 * its raw JSON to write before publishing. clear bumps a generation counter, so a refresh already
 * running finds its captured epoch stale and drops its results. Read, parse and write failures end
 * refresh silently, while cancellation is rethrown.
 */
package ru.garsario.garsario.feature.contacts.data

import java.math.BigInteger
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import retrofit2.Retrofit
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.auth.data.AuthRepository

@Singleton
class PhoneContactAliases(
    private val account: () -> String?,
    private val fetch: suspend () -> JsonObject,
    private val read: suspend () -> JsonObject?,
    private val write: suspend (String, JsonObject) -> Unit,
    private val enabled: () -> Boolean,
) {
    private val current = MutableStateFlow<Map<String, String>>(emptyMap())
    val names: StateFlow<Map<String, String>> = current
    @Volatile private var owner: String? = null
    @Volatile private var revision: BigInteger? = null
    /**
     * Bumped by clear; refresh captures it as an epoch and rechecks it before each state change.
     */
    @Volatile private var generation: Long = 0L

    @Inject
    constructor(
        retrofit: Retrofit,
        auth: Provider<AuthRepository>,
        disk: JsonDiskCache,
    ) : this(
        account = { auth.get().state.value.user?.id },
        fetch = { retrofit.create(PhoneContactAliasesApi::class.java).snapshot() },
        read = { disk.read("phone_contact_aliases080") as? JsonObject },
        write = { cacheOwner, raw ->
            disk.writeForOwner(cacheOwner, "phone_contact_aliases080", raw)
        },
        enabled = { false },
    )

    fun clear() {
        generation += 1
        owner = null
        revision = null
        current.value = emptyMap()
    }

    suspend fun refresh(expectedOwner: String, onSnapshot: (Map<String, String>) -> Unit = {}) {
        // Does nothing when disabled or when the signed-in account is not expectedOwner.
        if (!enabled() || account() != expectedOwner) return
        // A new owner wipes the previous account's aliases and revision first.
        if (owner != expectedOwner) {
            clear()
            owner = expectedOwner
        }
        val epoch = generation
        // The cache is read only while no revision is held, such as on the first refresh after
        // clear.
        if (revision == null) {
            val cached = try {
                read()?.let(ContactAliasSnapshot::parse)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            cached
                ?.takeIf { refreshValid(epoch, expectedOwner) }
                ?.also {
                    current.value = it.names
                    revision = it.revision
                    onSnapshot(it.names)
                }
        }
        val raw = try {
            fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        val snapshot = try {
            ContactAliasSnapshot.parse(raw).also { parsed ->
                if (!refreshValid(epoch, expectedOwner) || parsed.revision < (revision ?: BigInteger.ZERO)) return
                if (parsed.revision == revision && parsed.names != current.value) return
                write(expectedOwner, raw)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        try {
            // Rechecked after write, since clear or an account change may have happened while it
            // ran.
            if (!refreshValid(epoch, expectedOwner)) return
            revision = snapshot.revision
            current.value = snapshot.names
            onSnapshot(snapshot.names)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures while publishing the snapshot are ignored.
        }
    }

    private fun refreshValid(epoch: Long, expectedOwner: String): Boolean =
        generation == epoch && owner == expectedOwner && account() == expectedOwner
}
