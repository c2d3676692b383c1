package ru.garsario.garsario.feature.events.data

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.AuthRepository

@Singleton
class EventsRepository constructor(
    private val api: EventsApi,
    socketEvents: Flow<SocketEvent>,
    userIds: Flow<String?>,
    private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {

    // Hilt-конструктор: события берутся из сокета, id пользователя — из состояния авторизации.
    @Inject
    constructor(
        api: EventsApi,
        socket: SocketService,
        auth: AuthRepository,
        @ApplicationScope scope: CoroutineScope,
        disk: JsonDiskCache,
    ) : this(api, socket.events, auth.state.map { it.user?.id }, scope, disk)

    private val lists = MutableStateFlow<Map<String, List<FamilyEvent>>>(emptyMap())

    // Архив — отдельная память: список null, пока ни разу не грузили; сбрасывает только clear().
    private val _archived = MutableStateFlow<List<FamilyEvent>?>(null)
    val archived: StateFlow<List<FamilyEvent>?> = _archived.asStateFlow()

    // RSVP, ещё не подтверждённые сервером: накладываются поверх каждого загруженного
    // списка, чтобы ответ, полученный до подтверждения, не затёр выбор участника.
    private val pendingRsvp = ConcurrentHashMap<String, String>()

    // Поколение данных: растёт в clear(), запоздавшие ответы прежнего поколения в стор не пишутся.
    private val generation = AtomicInteger()

    /**
     * One slot with DROP_OLDEST means tryEmit never fails or suspends. A burst of signals
     * collapses into one pending signal, and there is no replay, so a subscriber that starts late
     * misses earlier ones.
     */
    private val _changes = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    init {
        scope.launch { socketEvents.collect { onSocketEvent(it.name) } }
        // Смена пользователя (включая выход) очищает стор. Первое значение пропускаем.
        scope.launch { userIds.distinctUntilChanged().drop(1).collect { clear() } }
    }

    // Остальные имена событий — молча мимо.
    internal fun onSocketEvent(name: String) {
        when (name) {
            "event:new", "event:updated", "socket:connected" -> _changes.tryEmit(Unit)
        }
    }

    fun observe(familyId: String?): Flow<List<FamilyEvent>?> =
        lists.map { it[key(familyId)] }.distinctUntilChanged()

    fun cached(familyId: String?): List<FamilyEvent>? = lists.value[key(familyId)]

    // Если между запросом и ответом был clear(), результат в стор и на диск не пишется.
    suspend fun refresh(familyId: String?): List<FamilyEvent> {
        // The generation is read before the network call. If clear() runs while it is in flight,
        // the result is still returned to the caller but not stored.
        val gen = generation.get()
        val now = Instant.now()
        val raw = api.list(familyId)
        val parsed = parseEvents(raw, now).map { withPendingRsvp(it) }
        if (gen == generation.get()) {
            lists.update { it + (key(familyId) to parsed) }
            disk.writeObjects(diskKey(familyId), raw)
        }
        return parsed
    }

    // Подгружает список с диска, если в памяти его ещё нет.
    suspend fun restore(familyId: String?) {
        if (key(familyId) in lists.value) return
        val gen = generation.get()
        disk.readObjects(diskKey(familyId))?.let { raw ->
            val parsed = parseEvents(raw, Instant.now()).map { withPendingRsvp(it) }
            // Выход посреди чтения с диска — результат отбрасываем.
            if (gen == generation.get()) lists.update {
                // Checked again inside update because a refresh may have filled this key during
                // the disk read. Disk data never replaces a fresher list.
                if (key(familyId) in it) it else it + (key(familyId) to parsed)
            }
        }
    }

    suspend fun refreshArchived(): List<FamilyEvent> {
        val gen = generation.get()
        val raw = api.archived()
        val parsed = parseEvents(raw, Instant.now())
        if (gen == generation.get()) {
            _archived.value = parsed
            disk.writeObjects(DISK_ARCHIVED, raw)
        }
        return parsed
    }

    // Архив с диска, если в памяти его ещё нет.
    suspend fun restoreArchived() {
        if (_archived.value != null) return
        val gen = generation.get()
        disk.readObjects(DISK_ARCHIVED)?.let { raw ->
            val parsed = parseEvents(raw, Instant.now())
            // Same guard as restore: archive data already loaded by refreshArchived wins over the
            // disk copy.
            if (gen == generation.get() && _archived.value == null) _archived.value = parsed
        }
    }

    suspend fun details(eventId: String): EventDetails = EventDetails.fromJson(api.details(eventId))

    // Optimistic: сразу обновляем myRsvp в списке, на ошибке — откат и throw.
    suspend fun rsvp(eventId: String, status: String): Unit = inAppScope {
        // This is the first match across all loaded lists. It is null if the event is not loaded,
        // so a failure then clears myRsvp to null.
        val previous = findEvent(eventId)?.myRsvp
        // The pending entry is recorded before the optimistic write, so a refresh that finishes
        // meanwhile keeps the user's choice.
        pendingRsvp[eventId] = status
        setMyRsvp(eventId, status)
        try {
            api.rsvp(eventId, buildJsonObject { put("rsvp", status) })
        } catch (e: Exception) {
            // Откат к значению, которое было до запроса.
            pendingRsvp.remove(eventId)
            setMyRsvp(eventId, previous)
            throw e
        }
        // On success the optimistic value stays in the lists. The signal lets observers reload
        // server state.
        pendingRsvp.remove(eventId)
        _changes.tryEmit(Unit)
    }

    suspend fun create(
        title: String,
        description: String?,
        location: String?,
        startsAt: Instant,
        familyId: String?,
    ): FamilyEvent = inAppScope {
        val created = FamilyEvent.fromJson(api.create(createBody(title, description, location, startsAt, familyId)))
        _changes.tryEmit(Unit)
        created
    }

    // Архивирование убирает событие из всех загруженных списков.
    suspend fun archive(eventId: String): Unit = inAppScope {
        api.archive(eventId)
        // The archived list is not touched here. It only changes on the next refreshArchived.
        lists.update { all -> all.mapValues { (_, list) -> list.filterNot { it.id == eventId } } }
        _changes.tryEmit(Unit)
    }

    suspend fun unarchive(eventId: String): Unit = inAppScope {
        api.unarchive(eventId)
        _archived.update { it?.filterNot { e -> e.id == eventId } }
        _changes.tryEmit(Unit)
    }

    suspend fun remove(eventId: String): Unit = inAppScope {
        api.remove(eventId)
        lists.update { all -> all.mapValues { (_, list) -> list.filterNot { it.id == eventId } } }
        _archived.update { it?.filterNot { e -> e.id == eventId } }
        _changes.tryEmit(Unit)
    }

    // Сброс при смене пользователя: новое поколение отсекает запоздалые ответы прежних запросов.
    private fun clear() {
        // The generation is incremented first, so in-flight requests see the change before the
        // store is emptied.
        generation.incrementAndGet()
        pendingRsvp.clear()
        lists.value = emptyMap()
        _archived.value = null
    }

    private fun findEvent(eventId: String): FamilyEvent? =
        lists.value.values.firstNotNullOfOrNull { list -> list.find { it.id == eventId } }

    private fun setMyRsvp(eventId: String, status: String?) {
        lists.update { all ->
            all.mapValues { (_, list) ->
                list.map { if (it.id == eventId) it.copy(myRsvp = status) else it }
            }
        }
    }

    // Накладывает ещё не подтверждённый сервером выбор RSVP.
    private fun withPendingRsvp(e: FamilyEvent): FamilyEvent =
        pendingRsvp[e.id]?.let { e.copy(myRsvp = it) } ?: e

    // Мутация выполняется в скоупе приложения и доживает до конца, даже если вызывающий отменён.
    private suspend fun <T> inAppScope(block: suspend () -> T): T =
        scope.async { block() }.await()

    companion object {
        private const val DISK_ARCHIVED = "events_archived"

        private fun diskKey(familyId: String?) = "events_${familyId ?: "all"}"

        // Null and "" share one in-memory entry. On disk, null maps to "events_all" and "" maps to
        // "events_".
        private fun key(familyId: String?) = familyId.orEmpty()

        // Некорректные записи пропускаются.
        private fun parseEvents(raw: List<JsonObject>, now: Instant): List<FamilyEvent> =
            raw.mapNotNull { runCatching { FamilyEvent.fromJson(it, now) }.getOrNull() }

        // Тело запроса создания: пустые description/location и отсутствующий familyId не отправляем.
        internal fun createBody(
            title: String,
            description: String?,
            location: String?,
            startsAt: Instant,
            familyId: String?,
        ): JsonObject = buildJsonObject {
            put("title", title)
            // An empty string is treated like null. The title is always sent, even if empty.
            if (!description.isNullOrEmpty()) put("description", description)
            if (!location.isNullOrEmpty()) put("location", location)
            put("startsAt", HumanDate.toServerIso(startsAt))
            if (familyId != null) put("familyId", familyId)
        }
    }
}
