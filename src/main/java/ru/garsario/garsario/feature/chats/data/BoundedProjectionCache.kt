/*
 * Keeps timestamped JSON values for the current context's owner in memory and mirrors them to a
 * CacheStore as one snapshot holding that owner. Each public call first runs sync under the
 * monitor, which wipes memory and store on a context change and otherwise reads the stored
 * snapshot once. Entries expire by per-key ttl and are then held to the policy's count and byte
 * limits. A generation counter lets load run its loader outside the lock and drop a stale result.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

import ru.garsario.garsario.core.api.xionJson

class BoundedProjectionCache(private val store: CacheStore, private val monitor: Any,
 private val context: () -> CacheContext, private val now: () -> Long,
 private val policy: CachePolicy, private val ttl: (String) -> Long) {
	private data class Entry(val at: Long, val value: JsonElement)
	private data class Ticket(val context: CacheContext, val generation: Long)
	private val entries = linkedMapOf<String, Entry>(); private var active: CacheContext? = null
	private var generation = 0L; private var hydrated = false

	/**
	 * On a switch away from a non-null context, hydrated is set so the store just wiped is not
	 * read back for the new owner.
	 */
	private fun sync(): CacheContext {
		val current = context()
		if (active != current) {
			if (active != null) { entries.clear(); hydrated = true; store.write(null) }
			active = current; generation++
		}
		if (!hydrated) {
			hydrated = true
			store.read()?.let { raw ->
				if (raw.toByteArray().size <= policy.maxBytes) runCatching {
					val root = xionJson.parseToJsonElement(raw).jsonObject
					// Stored entries are adopted only when the snapshot's owner equals a non-null
					// current owner.
					if (current.owner != null && root["owner"]?.jsonPrimitive?.content == current.owner) {
						root["entries"]?.jsonObject?.forEach { (key, value) ->
							val item = value.jsonObject
							entries[key] = Entry(item.getValue("at").jsonPrimitive.long, item.getValue("value"))
						}
					}
				}.onFailure { entries.clear() }
			}
			prune(); persist()
		}
		return current
	}
	private fun snapshot(): String = buildJsonObject {
		put("owner", active?.owner); put("entries", JsonObject(entries.mapValues { (_, entry) ->
			buildJsonObject { put("at", entry.at); put("value", entry.value) }
		}))
	}.toString()
	private fun prune(enforceBounds: Boolean = true) {
		val at = now()
		// An entry at 0 with ttl 100 is removed once now() reaches 100; future timestamps and,
		// with bounds on, single values above maxEntryBytes also go.
		entries.entries.removeAll { (key, entry) -> entry.at > at || at - entry.at >= ttl(key) || enforceBounds && entry.value.toString().toByteArray().size > policy.maxEntryBytes }
		// Evicts the oldest entries until both the entry count and the serialized size fit the policy.
		while (enforceBounds && entries.isNotEmpty()) {
			if (entries.size <= policy.maxEntries && snapshot().toByteArray().size <= policy.maxBytes) return
			// The map keeps insertion order and admit removes a key before re-adding it, so the
			// first key is the least recently written.
			entries.remove(entries.keys.first())
		}
	}
	private fun persist() { store.write(entries.takeIf { it.isNotEmpty() }?.let { snapshot() }) }

	fun get(key: String): JsonElement? = synchronized(monitor) {
		val current = sync()
		if (current.owner == null) return null
		// Reads apply only expiry; size bounds are left to writes.
		val before = entries.size; prune(enforceBounds = false)
		if (before != entries.size) persist()
		entries[key]?.value
	}
	fun put(key: String, value: JsonElement) = synchronized(monitor) {
		if (sync().owner != null) admit(key, value)
	}
	private fun admit(key: String, value: JsonElement) {
		// JsonNull or an oversized value just deletes any earlier entry for the key.
		entries.remove(key); if (value != JsonNull && value.toString().toByteArray().size <= policy.maxEntryBytes) entries[key] = Entry(now(), value)
		prune(); persist()
	}
	suspend fun load(key: String, isCurrent: () -> Boolean = { true }, load: suspend () -> JsonElement?): JsonElement? {
		val ticket = synchronized(monitor) { sync().takeIf { it.owner != null && isCurrent() }?.let { Ticket(it, generation) } } ?: return null
		val value = load() ?: return null
		// The loaded value is discarded if the context or generation changed while loading.
		return synchronized(monitor) {
			if (sync() == ticket.context && generation == ticket.generation && isCurrent()) {
				if (value != JsonNull) admit(key, value)
				value
			} else null
		}
	}
	/**
	 * Bumping generation makes a load already in flight discard its result.
	 */
	fun forget(key: String) = synchronized(monitor) { sync(); generation++; entries.remove(key); persist() }
	/**
	 * Setting hydrated stops the next sync from reloading the store that was just cleared.
	 */
	fun clear() = synchronized(monitor) { generation++; entries.clear(); hydrated = true; store.write(null) }
}
