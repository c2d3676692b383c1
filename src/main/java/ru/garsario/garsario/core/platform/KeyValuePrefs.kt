/*
 * Keeps typed preferences in memory and mirrors them to one JSON object file. On construction the
 * file is parsed into values, and getters read that map with type checks. Changes are staged in an
 * Editor. Under the shared lock, commit applies the staged changes and then rewrites the whole
 * file through a temporary file. Instances come from of(), so one path maps to one instance and
 * one lock.
 */
package ru.garsario.garsario.core.platform

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.api.xionJson

/**
 * Хранилище ключ→значение с API в духе `SharedPreferences`
 * (`edit/apply/commit/getX/contains/getAll`), хранение — один JSON-объект в файле.
 *
 * [values] (ConcurrentHashMap) читается конкурентно; запись — под [lock], синхронно.
 * Экземпляры кешируются по абсолютному пути файла (см. [of]).
 */
class KeyValuePrefs private constructor(private val file: File) {
    private val values = ConcurrentHashMap<String, Any>()
    private val lock = Any()

    init {
        runCatching {
            if (file.exists()) {
                // A missing, unreadable or malformed file, or a root that is not an object, leaves
                // the map empty instead of failing construction.
                val obj = xionJson.parseToJsonElement(file.readText(Charsets.UTF_8)) as? JsonObject ?: return@runCatching
                obj.forEach { (k, v) -> fromJson(v)?.let { values[k] = it } }
            }
        }
    }

    fun getString(key: String, def: String?): String? = values[key] as? String ?: def
    fun getBoolean(key: String, def: Boolean): Boolean = values[key] as? Boolean ?: def
    /**
     * Numbers reloaded from JSON come back as Long or Double, so the numeric getters convert
     * through Number. For example, a stored 1.5f reloads as Double 1.5 and getFloat still returns
     * 1.5f.
     */
    fun getLong(key: String, def: Long): Long = (values[key] as? Number)?.toLong() ?: def
    fun getInt(key: String, def: Int): Int = (values[key] as? Number)?.toInt() ?: def
    fun getFloat(key: String, def: Float): Float = (values[key] as? Number)?.toFloat() ?: def

    @Suppress("UNCHECKED_CAST")
    fun getStringSet(key: String, def: Set<String>?): Set<String>? = values[key] as? Set<String> ?: def
    fun contains(key: String): Boolean = values.containsKey(key)
    /**
     * Returns a snapshot copy, so later commits do not change a map already handed out.
     */
    fun getAll(): Map<String, *> = HashMap(values)
    @get:JvmName("all") val all: Map<String, *> get() = getAll()

    /** Одна запись без редактора: `edit().putFloat(key, value).commit()`. */
    fun putFloat(key: String, value: Float): Boolean = edit().putFloat(key, value).commit()

    fun edit(): Editor = Editor()

    inner class Editor {
        private val puts = LinkedHashMap<String, Any>()
        private val removes = HashSet<String>()
        private var clear = false

        // Passing a null value counts as removing the key, matching putStringSet.
        fun putString(key: String, value: String?) = if (value == null) remove(key) else put(key, value)
        fun putBoolean(key: String, value: Boolean) = put(key, value)
        fun putLong(key: String, value: Long) = put(key, value)
        fun putInt(key: String, value: Int) = put(key, value)
        fun putFloat(key: String, value: Float) = put(key, value)
        fun putStringSet(key: String, value: Set<String>?) =
            if (value == null) remove(key) else put(key, HashSet(value))

        // Remove and put cancel each other's pending entry, so the last call for a key wins.
        fun remove(key: String) = apply { puts.remove(key); removes.add(key) }
        // Only puts staged before clear are dropped. In clear().putInt("a", 1), the key "a"
        // survives the commit.
        fun clear() = apply { clear = true; puts.clear() }
        private fun put(key: String, value: Any): Editor { removes.remove(key); puts[key] = value; return this }

        fun apply() { commit() } // сохраняет синхронно, как commit()
        fun commit(): Boolean = synchronized(lock) {
            // Order matters: clear, then removals, then puts, so puts made after clear or remove
            // still land.
            if (clear) values.clear()
            removes.forEach { values.remove(it) }
            values.putAll(puts)
            // The result reports only the file write; the in-memory values are already updated at
            // this point.
            save()
        }
    }

    // Запись во временный файл и атомарная замена основного
    private fun save(): Boolean = runCatching {
        // Set elements are written as strings and unknown types fall back to toString.
        val obj = JsonObject(values.mapValues { toJson(it.value) })
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(obj.toString(), Charsets.UTF_8)
        java.nio.file.Files.move(
            tmp.toPath(), file.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
        true
    }.getOrDefault(false)

    private fun toJson(v: Any): JsonElement = when (v) {
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Set<*> -> JsonArray(v.map { JsonPrimitive(it.toString()) })
        else -> JsonPrimitive(v.toString())
    }

    private fun fromJson(e: JsonElement): Any? = when (e) {
        is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
        is JsonPrimitive -> if (e.isString) e.content else (e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull)
        else -> null
    }

    companion object {
        private val open = ConcurrentHashMap<String, KeyValuePrefs>()
        /**
         * Keyed by absolute path, so relative and absolute forms of one file share an instance.
         */
        fun of(file: File): KeyValuePrefs = open.getOrPut(file.absolutePath) { KeyValuePrefs(file) }
    }
}
