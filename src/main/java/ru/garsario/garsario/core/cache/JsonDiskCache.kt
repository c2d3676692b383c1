package ru.garsario.garsario.core.cache

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Тонкий JSON-кэш на диске: ключ → JSON-файл, переживающий холодный старт процесса.
 *
 * Изоляция: каждый вызов читает [userId] заново — файл лежит в подпапке юзера
 * (`<root>/<userId>/`), так что при смене юзера чужой контент не читается; [clear]
 * удаляет корень целиком.
 *
 * Без корневой папки ([root]=null, [disabled]-инстанс) кэш молча отключён.
 *
 * Дисковый ввод-вывод идёт на [io]; [peek] синхронный — читает [memory]
 * (ConcurrentHashMap), куда значение попадает после любого [write]/[read].
 */
@Singleton
class JsonDiskCache(
    private val root: File?,
    private val userId: () -> String?,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val maxFiles: Int = MAX_FILES,
) : SessionHooks {

    private val memory = ConcurrentHashMap<String, JsonElement>()

    /**
     * The Provider defers resolving AuthRepository until userId is first invoked.
     */
    @Inject constructor(auth: Provider<AuthRepository>) : this(
        root = File(AppDirs.filesDir, DIR),
        userId = { auth.get().state.value.user?.id },
    )

    /** Owner epoch + path + monitor captured before awaiting a JSON-cache boundary. */
    class CapturedOwner internal constructor(
        val request: RequestSessionEpoch?,
        internal val directory: File?,
        private val ownerMonitor: Any,
        private val current: () -> Boolean,
    ) {
        fun requireCurrent() = mutate {}
        // The check and the action run under the same monitor the capture used, so the owner
        // cannot be re-captured between them.
        fun <T> mutate(action: () -> T): T = synchronized(ownerMonitor) {
            // A stale owner surfaces as cancellation, so a caller's coroutine stops instead of
            // treating it as an I/O error.
            if (!current()) throw kotlinx.coroutines.CancellationException("stale_json_cache_owner084")
            action()
        }
    }

    // The token snapshot, the owner and the directory are captured in one step under the
    // monitor of [tokens] (or of the cache itself when there is none).
    internal fun captureOwner(tokens: TokenStorage? = null): CapturedOwner = synchronized(tokens ?: this) {
        val tokenSnapshot = tokens?.snapshot()
        val currentUser = userId()?.takeIf { it.isNotBlank() }
        val captured = tokenSnapshot?.let { RequestSessionEpoch(it.epoch) }
        // The directory is resolved from the same user value that current() later compares
        // against.
        val path = root?.let { base -> currentUser?.let { File(base, safe(it)) } }
        CapturedOwner(
                request = captured,
                directory = path,
                ownerMonitor = tokens ?: this,
                current = {
                    val currentUserId = userId()?.takeIf { it.isNotBlank() }
                    // Without TokenStorage only the owner has to match.
                    currentUserId == currentUser && (tokens == null || (
                        tokenSnapshot?.access != null &&
                            tokens.sessionEpoch == tokenSnapshot.epoch &&
                            tokens.accessToken() != null &&
                            (root == null || currentUser != null)
                        ))
                },
            )
    }

    internal suspend fun readObjectsCaptured(key: String, captured: CapturedOwner): List<JsonObject>? {
        captured.requireCurrent()
        // A null directory (no root or no user) makes this a no-op after the owner check.
        val target = captured.directory ?: return null
        val file = File(target, "${safe(key)}.json")
        var value = captured.mutate { memory[file.path] }
        // A miss is rechecked on the io dispatcher under the monitor, because the owner may have
        // changed while switching threads.
        if (value == null) value = withContext(io) {
            currentCoroutineContext().ensureActive()
            captured.mutate {
                if (!file.exists()) return@mutate null
                try {
                    xionJson.parseToJsonElement(file.readText()).also { memory[file.path] = it }
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (error: Exception) {
                    Log.w(TAG, "captured cache read failed: ${error.javaClass.simpleName}")
                    file.delete()
                    null
                }
            }
        }
        // Checked again after the dispatcher hop, so a value loaded for a previous owner is never
        // returned to the new one.
        captured.requireCurrent()
        return (value as? JsonArray)?.mapNotNull { it as? JsonObject }
    }

    internal suspend fun writeObjectsCaptured(key: String, value: List<JsonObject>, captured: CapturedOwner) {
        captured.requireCurrent()
        val target = captured.directory ?: return
        val file = File(target, "${safe(key)}.json")
        val element = JsonArray(value)
        withContext(io) {
            currentCoroutineContext().ensureActive()
            captured.mutate {
                // Memory is set before the disk write, so peek returns the value even if the write
                // below fails.
                memory[file.path] = element
                try {
                    file.parentFile?.mkdirs()
                    val temp = File(file.parentFile, "${file.name}.tmp")
                    temp.writeText(element.toString())
                    // If rename onto an existing file fails, the target is deleted and the rename
                    // tried once more. A leftover ".json.tmp" is not counted by trim because of
                    // its suffix.
                    if (!temp.renameTo(file)) { file.delete(); temp.renameTo(file) }
                    trim(file.parentFile)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (error: Exception) {
                    Log.w(TAG, "captured cache write failed: ${error.javaClass.simpleName}")
                }
            }
        }
        captured.requireCurrent()
    }

    internal suspend fun removeCaptured(key: String, captured: CapturedOwner) {
        captured.requireCurrent()
        val target = captured.directory ?: return
        val file = File(target, "${safe(key)}.json")
        withContext(io) {
            currentCoroutineContext().ensureActive()
            captured.mutate {
                memory.remove(file.path)
                file.delete()
            }
        }
        captured.requireCurrent()
    }

    /** Читает кэш текущего юзера под ключом [key]. */
    suspend fun read(key: String): JsonElement? = readFile(key, fileFor(key))

    /** Reads the shared cache under [PUBLIC_DIR], not scoped to any user. */
    suspend fun readPublic(key: String): JsonElement? = readFile(key, publicFile(key))

    /** Writes the shared cache under [PUBLIC_DIR]. See [readPublic]. */
    suspend fun writePublic(key: String, value: JsonElement) = writeFile(key, publicFile(key), value)

    private suspend fun readFile(key: String, file: File?): JsonElement? {
        file ?: return null
        // Memory is keyed by full path, which includes the user folder, so a hit never crosses
        // users.
        memory[file.path]?.let { return it }
        return withContext(io) {
            if (!file.exists()) return@withContext null
            try {
                xionJson.parseToJsonElement(file.readText()).also { memory[file.path] = it }
            } catch (e: Exception) {
                Log.w(TAG, "кэш «$key» не читается — выбрасываем: ${e.message}")
                // A parse failure drops only the file. Memory had no entry for it because a hit
                // would have returned earlier.
                file.delete() // битый файл удаляется, чтобы не падать на нём при каждом чтении
                null
            }
        }
    }

    /** Синхронный путь для первого кадра: последнее значение, попавшее в память процесса
     *  после любого [write]/[read]/[readObjects]. */
    fun peek(key: String): JsonElement? = fileFor(key)?.let { memory[it.path] }

    suspend fun write(key: String, value: JsonElement) = writeFile(key, fileFor(key), value)

    /** Writes under [owner]'s own directory, and only while [owner] is still the current user. */
    suspend fun writeForOwner(owner: String, key: String, value: JsonElement) {
        val base = root ?: return
        // The owner is checked only here, before the write starts.
        if (owner.isBlank() || userId() != owner) return
        writeFile(key, File(File(base, safe(owner)), "${safe(key)}.json"), value)
    }

    private suspend fun writeFile(key: String, file: File?, value: JsonElement) {
        file ?: return
        // Memory is set first, as in the captured write, so peek sees the value at once.
        memory[file.path] = value
        withContext(io) {
            try {
                file.parentFile?.mkdirs()
                val tmp = File(file.parentFile, "${file.name}.tmp") // атомарно: пишем рядом, переименовываем
                tmp.writeText(value.toString())
                if (!tmp.renameTo(file)) {
                    file.delete()
                    tmp.renameTo(file)
                }
                trim(file.parentFile) // контроль разрастания: оставляем maxFiles самых свежих
            } catch (e: Exception) {
                Log.w(TAG, "кэш «$key» не записан: ${e.message}")
            }
        }
    }

    /** Удаляет самые старые файлы сверх [maxFiles] (по времени изменения). */
    private fun trim(dir: File?) {
        dir ?: return
        // null means the folder is missing or unreadable, and trim is skipped.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?: return
        if (files.size <= maxFiles) return
        // Oldest first: with 403 files and maxFiles 400, the 3 least recently modified are deleted
        // along with their memory entries. The limit applies per folder.
        files.sortedBy { it.lastModified() }.take(files.size - maxFiles).forEach { stale ->
            memory.remove(stale.path)
            stale.delete()
        }
    }

    /** Удаляет кэш под ключом [key]. */
    suspend fun remove(key: String) {
        val file = fileFor(key) ?: return
        memory.remove(file.path)
        withContext(io) { file.delete() }
    }

    /** Удобства: кэш в виде «массив JSON-объектов». */
    suspend fun readObjects(key: String): List<JsonObject>? =
        (read(key) as? JsonArray)?.mapNotNull { it as? JsonObject }

    fun peekObjects(key: String): List<JsonObject>? =
        (peek(key) as? JsonArray)?.mapNotNull { it as? JsonObject }

    suspend fun writeObjects(key: String, value: List<JsonObject>) = write(key, JsonArray(value))

    /** Удобства: кэш в виде одиночного JSON-объекта (а не массива, как
     *  [readObjects]/[writeObjects]). */
    suspend fun readObject(key: String): JsonObject? = read(key) as? JsonObject

    fun peekObject(key: String): JsonObject? = peek(key) as? JsonObject

    /** Wipes the whole cache, memory and disk. */
    override suspend fun wipeUserData() = clear()

    /** Runs only while [cleanup] is current; the wipe itself happens inside [SessionCleanup.mutate]. */
    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        if (!cleanup.isCurrent()) return
        // The whole root goes, including the shared PUBLIC_DIR cache.
        withContext(io) { cleanup.mutate { memory.clear(); root?.deleteRecursively() } }
    }

    /** Полностью чистит кэш: память и корневую папку на диске. */
    suspend fun clear() {
        // Memory is cleared before the disk, so peek returns null right away.
        memory.clear()
        val dir = root ?: return
        withContext(io) { dir.deleteRecursively() }
    }

    private fun publicFile(key: String): File? {
        val dir = root ?: return null
        // This path does not depend on userId, so it is read and written the same for every user
        // and for none.
        return File(File(dir, PUBLIC_DIR), "${safe(key)}.json")
    }

    private fun fileFor(key: String): File? {
        val dir = root ?: return null
        // A blank id counts as no user, so nothing is cached.
        val user = userId()?.takeIf { it.isNotBlank() } ?: return null
        return File(File(dir, safe(user)), "${safe(key)}.json")
    }

    companion object {
        private const val TAG = "XionCache"
        const val DIR = "cache_json"
        // Короткие ключи из букв, цифр, `_`, `-` и `.` сохраняют имя напрямую; длинные,
        // с прочими символами, а также `.`/`..` получают SHA-1.
        internal fun safe(key: String): String {
            // Keys longer than 80 chars, keys with any other character, and "." or ".." are
            // replaced by a 40-char hex SHA-1, so no key can leave its folder. "feed_1" stays as
            // is, and "a/b" is hashed. '@' is never kept, so no user folder can be named like
            // PUBLIC_DIR.
            if (key.length > 80 || !key.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' } || key == "." || key == "..") {
                val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
                return digest.joinToString(separator = "") { "%02x".format(it) }
            }
            return key
        }
        const val MAX_FILES = 400
        // Папка общего кэша, см. [readPublic].
        private const val PUBLIC_DIR = "@public"

        // Инстанс без корня: ничего не пишет на диск и не читает с него.
        fun disabled(): JsonDiskCache = JsonDiskCache(root = null, userId = { null })
    }
}
