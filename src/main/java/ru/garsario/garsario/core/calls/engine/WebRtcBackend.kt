/*
 * Runs calls on the webrtc-java library. It keeps a lazily built peer connection factory and its
 * audio device module, and creates peer connections whose native callbacks are turned into the
 * app's event interfaces. It also owns local microphone, camera and screen media and the persisted
 * device choices. Background native work goes to one daemon worker thread, also exposed as
 * rtcDispatcher; camera sources start on a separate single thread. Open media sit in liveMedia so
 * device changes reach them. Peers sit in their media's attached set so a new outgoing video
 * source is swapped into their senders. Stopped video sources are disposed DISPOSE_DELAY_MS later
 * on the worker.
 */
package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpEncodingParameters
import dev.onvoid.webrtc.RTCRtpReceiver
import dev.onvoid.webrtc.RTCRtpSender
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDesktopSource
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import dev.onvoid.webrtc.media.video.VideoTrackSource
import dev.onvoid.webrtc.media.video.desktop.ScreenCapturer
import dev.onvoid.webrtc.media.video.desktop.WindowCapturer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsario.garsario.core.calls.devices.CallDevices
import ru.garsario.garsario.core.calls.devices.MediaDeviceInfo
import ru.garsario.garsario.core.calls.devices.SelectedDevices
import ru.garsario.garsario.core.calls.effects.CallEffectsSettings
import ru.garsario.garsario.core.calls.effects.processing.CameraEffectsProcessor
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.calls.sfu.SfuRole
import ru.garsario.garsario.core.calls.sfu.SfuRtcBackend
import ru.garsario.garsario.core.calls.sfu.SfuRtcEvents
import ru.garsario.garsario.core.calls.sfu.SfuRtcPeer
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs

/**
 * Движок звонков на webrtc-java: соединения, локальные медиа, выбор устройств и
 * демонстрация экрана. Фоновая работа идёт на однопоточном исполнителе ([rtcDispatcher]).
 */
@Singleton
class WebRtcBackend @Inject constructor(private val log: CallLog) : RtcBackend, CallDevices, SfuRtcBackend {

    /**
     * Constants and helpers shared by the engine, its media and its peers; cameraStarter is one
     * daemon thread, so camera starts queue behind one another.
     */
    private companion object {
        const val TAG = "XionRtc"
        const val STREAM_ID = "xion-local"
        const val CAMERA_WIDTH = 1280
        const val CAMERA_HEIGHT = 720
        const val CAMERA_FPS = 30
        /**
         * Seconds that VideoParts waits for a camera's background start before stopping or
         * disposing the source; a start still running after that is not waited for further.
         */
        const val START_WAIT_S = 15L
        // Камеры запускаются на отдельном потоке, по одной.
        val cameraStarter: ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, "xion-camera-start").apply { isDaemon = true } }

        // Пределы демонстрации экрана.
        const val SCREEN_FPS = 15
        const val SCREEN_MAX_WIDTH = 1920
        const val SCREEN_MAX_HEIGHT = 1080

        /**
         * Limit for creating or applying a session description; if no callback arrives in time,
         * createSdp and setSdp throw RtcException.
         */
        const val OP_TIMEOUT_MS = 10_000L
        /**
         * Limit for a getStats callback; stats() throws RtcException when it expires.
         */
        const val STATS_TIMEOUT_MS = 5_000L
        // Задержка перед освобождением нативных объектов.
        const val DISPOSE_DELAY_MS = 5_000L

        // ключи настроек выбранных устройств
        const val KEY_MIC = "microphone"
        const val KEY_SPEAKER = "speaker"
        const val KEY_CAMERA = "camera"

        /**
         * Maps the app's SDP kind to the library's type; rollback passes RTCSdpType.ROLLBACK
         * directly instead of going through this mapping.
         */
        val SdpKind.webrtc: RTCSdpType
            get() = when (this) {
                SdpKind.Offer -> RTCSdpType.OFFER
                SdpKind.Answer -> RTCSdpType.ANSWER
            }

        // RTCStatsType.INBOUND_RTP → "inbound-rtp".
        val RTCStatsType.wire: String get() = name.lowercase().replace('_', '-')
    }

    // Однопоточный исполнитель для работы с WebRTC.
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "xion-rtc").apply { isDaemon = true }
    }
    /**
     * Coroutine view of the same single-thread executor, so withContext(rtcDispatcher) blocks run
     * in turn with execute and schedule tasks, one at a time.
     */
    internal val rtcDispatcher: CoroutineDispatcher = executor.asCoroutineDispatcher()

    /**
     * Guards lazy creation of the factory and the dummy receive track, because factory() is also
     * reached from caller threads such as createPeer, which does not switch to rtcDispatcher.
     */
    private val lock = Any()

    /**
     * Null until the first factory() call; stays null if creation throws, so the next call tries
     * again.
     */
    private var factory: PeerConnectionFactory? = null
    // Аудиомодуль фабрики — через него переключаются микрофон и динамик.
    private var adm: AudioDeviceModule? = null
    // Общий видеотрек без кадров для recvonly-трансиверов; по его id свободный
    // видеоотправитель отличается от занятого.
    private var recvDummy: VideoTrack? = null
    /**
     * Id of recvDummy, compared in freeVideoTransceiver to tell a placeholder sender from one
     * carrying real video.
     */
    private var recvDummyId: String? = null

    // Открытые локальные медиа — им устройства переключаются на лету.
    private val liveMedia = CopyOnWriteArraySet<WebRtcLocalMedia>()

    // ── выбор устройств (хранится в настройках "call_devices") ──
    private val prefs by lazy { AppDirs.prefs("call_devices") }
    /**
     * Initial selection comes from the stored preferences; if reading them throws, the default
     * SelectedDevices() is used. A null id means "use the system default" in applyAudioDevices and
     * "first camera" in openCamera.
     */
    private val _selected = MutableStateFlow(
        runCatching {
            SelectedDevices(
                microphoneId = prefs.getString(KEY_MIC, null),
                speakerId = prefs.getString(KEY_SPEAKER, null),
                cameraId = prefs.getString(KEY_CAMERA, null),
            )
        }.getOrDefault(SelectedDevices()),
    )
    override val selected: StateFlow<SelectedDevices> = _selected.asStateFlow()

    private fun factory(): PeerConnectionFactory = synchronized(lock) {
        // The first caller creates the factory under lock; later callers get the cached instance.
        factory ?: createFactory().also { factory = it }
    }

    /**
     * Loads the native library on first use, creates the audio module, applies the stored
     * microphone and speaker to it, builds the factory on that module, and logs the time taken.
     */
    private fun createFactory(): PeerConnectionFactory {
        // Первый вызов загружает нативную библиотеку; время создания — в лог.
        val t0 = System.nanoTime()
        // Аудиомодуль сразу получает выбранные устройства; без выбора — устройства Windows по умолчанию.
        val audio = AudioDeviceModule().also {
            adm = it
            // adm is assigned before the devices are applied so later selections can reach it;
            // restart is false because nothing records or plays yet.
            applyAudioDevices(it, restart = false)
        }
        val f = PeerConnectionFactory(audio)
        val ms = (System.nanoTime() - t0) / 1_000_000
        Log.i(TAG, "webrtc-java: нативная библиотека загружена, фабрика WebRTC создана за $ms мс")
        log.add("фабрика WebRTC создана ($ms мс)")
        return f
    }

    /** Прогрев движка заранее: создание фабрики и перечисление устройств на рабочем потоке;
     *  сбой только записывается в лог. */
    fun warmUp() {
        // Runs on the worker thread. A failure, for example the native library not loading, is
        // only logged; factory stays null, so a later call creates it again.
        executor.execute {
            try {
                factory()
                val mics = MediaDevices.getAudioCaptureDevices().size
                val outs = MediaDevices.getAudioRenderDevices().size
                val cams = MediaDevices.getVideoCaptureDevices().size
                Log.i(TAG, "устройства звонка: микрофонов $mics, динамиков $outs, камер $cams")
            } catch (t: Throwable) {
                Log.e(TAG, "WebRTC не поднялся — звонки на этом компьютере невозможны", t)
            }
        }
    }

    /**
     * Runs on the caller's thread. It builds the ICE configuration, creates the native connection
     * through the shared factory, and wraps it with its observer.
     */
    override fun createPeer(
        userId: String,
        ice: List<IceServerSpec>,
        events: RtcPeerEvents,
    ): RtcPeer {
        val config = RTCConfiguration().apply {
            iceServers = ice.map { server ->
                RTCIceServer().apply {
                    urls = server.urls
                    // Credentials are set only when both username and credential are present;
                    // otherwise the server gets only its URLs.
                    if (server.username != null && server.credential != null) {
                        username = server.username
                        password = server.credential
                    }
                }
            }
        }
        // The same observer goes into WebRtcPeer so the peer can reach the remote audio and video
        // that the callbacks collect.
        val observer = PeerObserver(events)
        // A null connection from the factory becomes RtcException rather than a later null
        // dereference.
        val pc = factory().createPeerConnection(config, observer)
            ?: throw RtcException("соединение не создано")
        return WebRtcPeer(pc, observer)
    }

    /**
     * NonCancellable lets the block finish even if the caller is cancelled, so the media ends
     * either registered in liveMedia or disposed.
     */
    override suspend fun openLocalMedia(video: Boolean): RtcLocalMedia =
        withContext(rtcDispatcher + NonCancellable) {
        val f = factory()
        // Нет микрофона — сразу ошибка; сбой перечисления устройств открытию не мешает.
        if (runCatching { MediaDevices.getAudioCaptureDevices().isEmpty() }.getOrDefault(false)) {
            throw RtcException("к компьютеру не подключён микрофон")
        }
        val media = WebRtcLocalMedia(f)
        // Video was requested but no camera opened: the half-built media, with its audio track, is
        // disposed before throwing.
        if (video && !media.openCameraNow()) {
            media.dispose()
            throw RtcException("камера не открылась")
        }
        // Registered only after success, so device selection changes reach this media until its
        // dispose() removes it.
        liveMedia.add(media)
        media
    }

    /**
     * Lists screens first, then windows, each capturer disposed in a finally block. Example: two
     * untitled screens become "Экран 1" and "Экран 2", because the index starts at 0.
     */
    override suspend fun screenSources(): List<RtcScreenSource> = withContext(rtcDispatcher) {
        factory()
        val out = ArrayList<RtcScreenSource>()
        // Экраны без названия получают имя «Экран N».
        val screens = ScreenCapturer()
        // The capturer is disposed even if reading its sources throws; a throw still leaves this
        // function.
        try {
            for ((i, s) in screens.desktopSources.withIndex()) {
                val base = s.title?.takeIf { it.isNotBlank() } ?: "Экран ${i + 1}"
                out += RtcScreenSource(s.id, base, window = false)
            }
        } finally { runCatching { screens.dispose() } }
        // Окна без заголовка и окно «HEON» пропускаем.
        val windows = WindowCapturer()
        try {
            for (s in windows.desktopSources) {
                val title = s.title?.trim().orEmpty()
                // Window titles are trimmed first, so a title of spaces is dropped like an empty
                // one; a window titled exactly "HEON" is also skipped.
                if (title.isEmpty() || title == "HEON") continue
                out += RtcScreenSource(s.id, title, window = true)
            }
        } finally { runCatching { windows.dispose() } }
        out
    }

    /** Выполнить [block] на рабочем потоке через [delayMs] мс; ошибки глотаются. */
    private fun later(delayMs: Long, block: () -> Unit) {
        // Both layers swallow failures. The outer one catches a rejected schedule; the inner one
        // drops an error thrown by block, so nothing reports it.
        runCatching {
            executor.schedule(Runnable { runCatching(block) }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    // ── выбор устройств ──────────────────────────────────────────────────────

    override suspend fun microphones(): List<MediaDeviceInfo> = withContext(rtcDispatcher) {
        // factory() runs first so the native library is loaded before MediaDevices is queried;
        // each device's descriptor becomes the id later matched against the selection.
        factory()
        MediaDevices.getAudioCaptureDevices().map { MediaDeviceInfo(it.descriptor, it.name) }
    }

    override suspend fun speakers(): List<MediaDeviceInfo> = withContext(rtcDispatcher) {
        factory()
        MediaDevices.getAudioRenderDevices().map { MediaDeviceInfo(it.descriptor, it.name) }
    }

    override suspend fun cameras(): List<MediaDeviceInfo> = withContext(rtcDispatcher) {
        factory()
        MediaDevices.getVideoCaptureDevices().map { MediaDeviceInfo(it.descriptor, it.name) }
    }

    /**
     * Updates the state flow, stores the id, then switches only the recording side. Recording
     * restarts only while some media is open. With no audio module yet, the new choice is applied
     * when createFactory builds one.
     */
    override suspend fun selectMicrophone(id: String?) {
        withContext(rtcDispatcher) {
            _selected.value = _selected.value.copy(microphoneId = id)
            prefs.edit().putString(KEY_MIC, id).apply()
            adm?.let { applyAudioDevices(it, restart = liveMedia.isNotEmpty(), mic = true, speaker = false) }
            log.add("микрофон: ${id ?: "как в Windows"}")
        }
    }

    /**
     * Mirror of selectMicrophone for the playout side: stores the choice and restarts playout only
     * while media is open.
     */
    override suspend fun selectSpeaker(id: String?) {
        withContext(rtcDispatcher) {
            _selected.value = _selected.value.copy(speakerId = id)
            prefs.edit().putString(KEY_SPEAKER, id).apply()
            adm?.let { applyAudioDevices(it, restart = liveMedia.isNotEmpty(), mic = false, speaker = true) }
            log.add("динамик: ${id ?: "как в Windows"}")
        }
    }

    /**
     * Stores the camera choice; an open camera moves to the new device, while media without an
     * open camera returns early from reopenCamera.
     */
    override suspend fun selectCamera(id: String?) {
        withContext(rtcDispatcher) {
            _selected.value = _selected.value.copy(cameraId = id)
            prefs.edit().putString(KEY_CAMERA, id).apply()
            log.add("камера: ${id ?: "первая"}")
            // Открытые камеры переоткрываются на новом устройстве.
            liveMedia.forEach { it.reopenCamera() }
        }
    }

    /**
     * Применить выбранные микрофон/динамик к аудиомодулю. Без выбора (или если выбранного
     * устройства нет) берётся устройство Windows по умолчанию. При [restart] запись или
     * воспроизведение перезапускаются на новом устройстве.
     */
    private fun applyAudioDevices(adm: AudioDeviceModule, restart: Boolean, mic: Boolean = true, speaker: Boolean = true) {
        // Picks the device by descriptor: the selected id first, then the system default found in
        // the module's own list. Example: the selected microphone was unplugged, so no match, and
        // the default is used. If neither is found, the device stays unchanged. The microphone and
        // speaker parts fail and log independently.
        val sel = _selected.value
        if (mic) runCatching {
            val rec = adm.recordingDevices
            val target = rec.firstOrNull { it.descriptor == sel.microphoneId }
                ?: MediaDevices.getDefaultAudioCaptureDevice()?.let { d -> rec.firstOrNull { it.descriptor == d.descriptor } }
            if (target != null) {
                // A failed stop is ignored so setting the new device is still attempted; init and
                // start follow only when restarting.
                if (restart) runCatching { adm.stopRecording() }
                adm.setRecordingDevice(target)
                if (restart) { adm.initRecording(); adm.startRecording() }
            }
        }.onFailure { log.add("микрофон не переключился: $it") }

        if (speaker) runCatching {
            val play = adm.playoutDevices
            val target = play.firstOrNull { it.descriptor == sel.speakerId }
                ?: MediaDevices.getDefaultAudioRenderDevice()?.let { d -> play.firstOrNull { it.descriptor == d.descriptor } }
            if (target != null) {
                if (restart) runCatching { adm.stopPlayout() }
                adm.setPlayoutDevice(target)
                if (restart) { adm.initPlayout(); adm.startPlayout() }
            }
        }.onFailure { log.add("динамик не переключился: $it") }
    }

    /** Системный список устройств изменился: заново применить выбор на рабочем потоке. */
    internal fun onSystemDevicesChanged() {
        // Re-applies both microphone and speaker on the worker; without an audio module there is
        // nothing to update yet.
        executor.execute {
            val adm = this.adm ?: return@execute
            applyAudioDevices(adm, restart = liveMedia.isNotEmpty())
        }
    }

    /**
     * webrtc-java has no VideoProcessor hook on a source: the source feeds a track of its own whose
     * frames go through [processor] into a CustomVideoSource; the track of that one is the one sent.
     * The second value frees the path.
     */
    private fun PeerConnectionFactory.processedTrack(id: String, source: VideoTrackSource, processor: VideoProcessor): Pair<VideoTrack, AutoCloseable> {
        // Frame path: source, then raw track, then feed sink, then processor, then the processor's
        // sink, then out.pushFrame, and finally the returned track. The closer first detaches the
        // feed so no frame enters the processor, then clears its sink and disposes the raw track
        // and the custom source. The returned track is not part of the closer; disposeAll disposes
        // it separately.
        val raw = createVideoTrack("$id-raw", source)
        val out = CustomVideoSource()
        val feed = VideoTrackSink { processor.onFrameCaptured(it) }
        processor.setSink(VideoTrackSink { out.pushFrame(it) })
        raw.addSink(feed)
        val track = createVideoTrack(id, out)
        return track to AutoCloseable {
            raw.removeSink(feed)
            processor.setSink(null)
            raw.dispose()
            out.dispose()
        }
    }

    /**
     * The role name, lowercased, is passed as the user id. The cast holds because createPeer
     * returns a WebRtcPeer. Passing SfuRtcEvents lets the observer's `as?` checks fire the SFU
     * track callbacks.
     */
    override fun createSfuPeer(role: SfuRole, ice: List<IceServerSpec>, events: SfuRtcEvents): SfuRtcPeer =
        createPeer(role.name.lowercase(), ice, events) as SfuRtcPeer

    // ── приём видео ──────────────────────────────────────────────────────────

    /**
     * Видеотрек без кадров (CustomVideoSource) — только для recvonly-трансивера
     * в [ensureVideoReceive]. Создаётся один раз.
     */
    private fun recvOnlyTrack(): VideoTrack? = synchronized(lock) {
        // Created once under lock. On failure it logs and returns null, and ensureVideoReceive
        // then adds no transceiver; the next call tries again.
        recvDummy ?: runCatching {
            factory().createVideoTrack("xion-recv", CustomVideoSource()).also {
                recvDummy = it
                recvDummyId = it.id
            }
        }.onFailure { log.add("дорожка приёма видео не создана: $it") }.getOrNull()
    }

    // ── реализации ───────────────────────────────────────────────────────────

    /** Переводит события соединения в [RtcPeerEvents]. */
    private class PeerObserver(private val events: RtcPeerEvents) : PeerConnectionObserver {
        /**
         * Every remote video the observer wraps is kept here so WebRtcPeer.close can release it
         * after a delay.
         */
        val remoteVideos = CopyOnWriteArraySet<JvmVideo>()
        // Входящие аудиодорожки; громкость и вкл/выкл — через шлюз.
        /** Remote audio by track id, for the SFU's per-track switches. */
        val audioById = java.util.concurrent.ConcurrentHashMap<String, AudioTrack>()
        /**
         * The gate gets three operations on a track: read enabled, set enabled, set volume.
         * setRemoteVolume and setRemoteAudioEnabled act through it.
         */
        val remoteAudio = RemoteAudioGate<AudioTrack>(
            { it.isEnabled },
            { track, enabled -> track.setEnabled(enabled) },
            { track, level -> track.setVolume(level) },
        )

        override fun onSignalingChange(state: RTCSignalingState?) {
            // A null state produces no event; every library state maps to exactly one app state.
            val mapped = when (state ?: return) {
                RTCSignalingState.STABLE -> RtcSignalingState.Stable
                RTCSignalingState.HAVE_LOCAL_OFFER -> RtcSignalingState.HaveLocalOffer
                RTCSignalingState.HAVE_LOCAL_PR_ANSWER -> RtcSignalingState.HaveLocalPranswer
                RTCSignalingState.HAVE_REMOTE_OFFER -> RtcSignalingState.HaveRemoteOffer
                RTCSignalingState.HAVE_REMOTE_PR_ANSWER -> RtcSignalingState.HaveRemotePranswer
                RTCSignalingState.CLOSED -> RtcSignalingState.Closed
            }
            events.onSignalingState(mapped)
        }

        override fun onIceConnectionChange(state: RTCIceConnectionState?) {
            // ICE connection states are passed on as fixed strings; null states are dropped.
            events.onIceConnectionState(
                when (state ?: return) {
                    RTCIceConnectionState.NEW -> "RTCIceConnectionStateNew"
                    RTCIceConnectionState.CHECKING -> "RTCIceConnectionStateChecking"
                    RTCIceConnectionState.CONNECTED -> "RTCIceConnectionStateConnected"
                    RTCIceConnectionState.COMPLETED -> "RTCIceConnectionStateCompleted"
                    RTCIceConnectionState.FAILED -> "RTCIceConnectionStateFailed"
                    RTCIceConnectionState.DISCONNECTED -> "RTCIceConnectionStateDisconnected"
                    RTCIceConnectionState.CLOSED -> "RTCIceConnectionStateClosed"
                },
            )
        }

        override fun onConnectionChange(state: RTCPeerConnectionState?) {
            events.onConnectionState(
                when (state ?: return) {
                    RTCPeerConnectionState.NEW -> RtcState.New
                    RTCPeerConnectionState.CONNECTING -> RtcState.Connecting
                    RTCPeerConnectionState.CONNECTED -> RtcState.Connected
                    RTCPeerConnectionState.DISCONNECTED -> RtcState.Disconnected
                    RTCPeerConnectionState.FAILED -> RtcState.Failed
                    RTCPeerConnectionState.CLOSED -> RtcState.Closed
                },
            )
        }

        override fun onIceGatheringChange(state: RTCIceGatheringState?) {
            events.onIceGatheringState(
                when (state ?: return) {
                    RTCIceGatheringState.NEW -> "RTCIceGatheringStateNew"
                    RTCIceGatheringState.GATHERING -> "RTCIceGatheringStateGathering"
                    RTCIceGatheringState.COMPLETE -> "RTCIceGatheringStateComplete"
                },
            )
        }

        override fun onIceCandidate(candidate: RTCIceCandidate?) {
            candidate ?: return
            events.onIceCandidate(RtcCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex))
        }

        override fun onTrack(transceiver: RTCRtpTransceiver?) {
            // Reading the track is wrapped because the transceiver or receiver may be null or may
            // throw; either way the callback is ignored.
            val track = runCatching { transceiver?.receiver?.track }.getOrNull() ?: return
            when (track) {
                is VideoTrack -> {
                    // A remote video is wrapped, kept for release, reported, and also reported
                    // with its mid and track id when the events are SFU events.
                    val video = JvmVideo(track)
                    remoteVideos.add(video)
                    events.onRemoteTrack(video)
                    (events as? SfuRtcEvents)?.onRemoteTrackIdentified(transceiver?.mid, track.id, track.kind, video)
                }

                else -> {
                    // An audio track joins the volume gate and the by-id map; onRemoteTrack(null)
                    // is reported for every non-video track.
                    if (track is AudioTrack) {
                        remoteAudio.add(track)
                        audioById[track.id] = track
                        (events as? SfuRtcEvents)?.onRemoteTrackIdentified(transceiver?.mid, track.id, track.kind, null)
                    }
                    events.onRemoteTrack(null)
                }
            }
        }

        override fun onRemoveTrack(receiver: RTCRtpReceiver?) {
            // Only the by-id map forgets the track; the gate and remoteVideos keep it until the
            // peer closes. SFU events receive the removed id whatever its kind.
            val id = runCatching { receiver?.track?.id }.getOrNull() ?: return
            audioById.remove(id)
            (events as? SfuRtcEvents)?.onRemoteTrackRemoved(id)
        }
    }

    /**
     * Один видеоисточник (камера или экран): источник, трек, превью и ширина кадра для
     * [RtcLocalMedia.videoWidth]. У камеры ещё [deviceId], [starting] — фоновый запуск
     * источника — и [cameraProcessor] с эффектами.
     */
    private class VideoParts(
        val source: VideoTrackSource,
        val track: VideoTrack,
        val video: JvmVideo,
        val width: Int?,
        val deviceId: String? = null,
        val starting: Future<*>? = null,
        val cameraProcessor: CameraEffectsProcessor? = null,
        /** The frame path of [processedTrack] behind [track]. */
        val pipe: AutoCloseable? = null,
    ) {
        /** Отметки кликов на демонстрации экрана, если есть. */
        var clickMarkers: ScreenClickMarkers? = null

        /** Включить или выключить камеру: трек и обработку эффектов вместе.
         *  Обработка включается, только если трек удалось включить. */
        fun setCameraActive(enabled: Boolean) {
            // Only camera parts react, since screen parts have no processor. Turning off stops
            // processing before the track; turning on enables the track first and starts
            // processing only if that worked.
            val processor = cameraProcessor ?: return
            if (!enabled) processor.setActive(false)
            val trackState = runCatching { track.setEnabled(enabled) }.isSuccess
            if (enabled && trackState) processor.setActive(true)
        }

        /** Закрыть обработку эффектов камеры и выключить её трек. */
        fun fenceCamera() {
            // Used before replacing or tearing down a camera, so no frames reach the closed
            // processor and the track goes dark; screen parts return at once.
            val processor = cameraProcessor ?: return
            processor.close()
            runCatching { track.setEnabled(false) }
        }

        // Дождаться фонового запуска камеры, не дольше START_WAIT_S.
        private fun awaitStart() { runCatching { starting?.get(START_WAIT_S, TimeUnit.SECONDS) } }

        /**
         * Click markers go off, the camera is fenced, and then it waits for the background start
         * so stop() does not overlap a start still running on cameraStarter. The camera's
         * processor sink is cleared after the source stops.
         */
        fun stopSource() {
            clickMarkers?.enable(false)
            fenceCamera()
            awaitStart()
            runCatching {
                when (source) {
                    is VideoDeviceSource -> { source.stop(); cameraProcessor?.setSink(null) }
                    is VideoDesktopSource -> source.stop()
                }
            }
        }

        /**
         * Release order: fence, wait for start, release the preview, dispose the sent track, close
         * the frame path (raw track and custom source), then the source itself. Each step is
         * wrapped so one failure does not skip the rest.
         */
        fun disposeAll() {
            fenceCamera()
            awaitStart() // dispose не наперегонки со стартом
            video.release()
            runCatching { track.dispose() }
            runCatching { pipe?.close() }
            runCatching {
                when (source) {
                    is VideoDeviceSource -> source.dispose()
                    is VideoDesktopSource -> source.dispose()
                }
            }
        }
    }

    /** Локальные медиа звонка: микрофон, камера и демонстрация экрана. */
    private inner class WebRtcLocalMedia(private val f: PeerConnectionFactory) : RtcLocalMedia {
        /** Настройки эффектов камеры для этого звонка. */
        override val cameraEffects = CallEffectsSettings.shared.forCall()
        /**
         * Each media gets its own audio source with those four processing options, and a track
         * with a random id.
         */
        private val audioSource = f.createAudioSource(
            AudioOptions().apply {
                // Эхоподавление, автоусиление, шумоподавление и фильтр верхних частот.
                echoCancellation = true
                autoGainControl = true
                noiseSuppression = true
                highpassFilter = true
            },
        )
        /**
         * The track added by WebRtcPeer.addLocalTracks; dispose() turns it off at once and
         * disposes it with the delayed video release.
         */
        val audioTrack = f.createAudioTrack("xion-a-" + UUID.randomUUID(), audioSource)

        /** Соединения, которым отдаётся исходящее видео. */
        val attached = CopyOnWriteArraySet<WebRtcPeer>()
        // Охраняет camera/screen/parked и videoEnabled при смене источников.
        private val cameraGate = Any()
        /**
         * The user's video-on choice, kept so a camera installed later or a screen started later
         * respects video-off.
         */
        private var videoEnabled = true
        @Volatile private var camera: VideoParts? = null
        @Volatile private var screen: VideoParts? = null
        /** Источник, чей трек ещё может стоять в отправителях, пока нет ни экрана, ни камеры;
         *  освобождается в [retireParked]. */
        @Volatile private var parked: VideoParts? = null
        /**
         * Set once by dispose(); checked under cameraGate before installing, and early in the
         * public calls.
         */
        @Volatile private var disposed = false

        /** Что сейчас уходит собеседнику: демонстрация экрана, иначе камера, иначе отложенный источник. */
        fun outgoing(): VideoParts? = screen ?: camera ?: parked
        /**
         * Priority example: with a screen and a camera both open, the screen track is sent; after
         * the screen stops with no camera, the parked screen track stays the answer.
         */
        fun outgoingTrack(): VideoTrack? = outgoing()?.track

        override val hasVideo: Boolean get() = outgoing() != null
        /**
         * The preview leaves out the parked source; only a live screen or camera is shown.
         */
        override val videoTrack: RtcVideo? get() = (screen?.video ?: camera?.video)
        override val videoWidth: Int? get() = outgoing()?.width
        override val cameraOpen: Boolean get() = camera != null
        override val screenSharing: Boolean get() = screen != null

        override fun setAudioEnabled(enabled: Boolean) {
            if (disposed) return
            runCatching { audioTrack.setEnabled(enabled) }
        }

        /**
         * «Видео выкл» без перезахвата: камера гасится через [VideoParts.setCameraActive]
         * (под демонстрацией она и так скрыта), экран или отложенный источник — выключением трека.
         */
        override fun setVideoEnabled(enabled: Boolean) {
            // Under cameraGate, so no source switch happens in between. The camera is shown only
            // when video is on and no screen runs. A screen track is toggled directly. With
            // neither screen nor camera, the parked track is toggled instead.
            synchronized(cameraGate) {
                if (disposed) return
                videoEnabled = enabled
                val active = screen
                val cameraParts = camera
                cameraParts?.setCameraActive(enabled && active == null)
                if (active != null || camera == null) {
                    runCatching { (active ?: parked)?.track?.setEnabled(enabled) }
                }
            }
        }

        /**
         * On the worker and not cancellable. If the camera opens and no screen is running,
         * attached peers switch to it; an already open camera returns true without swapping.
         */
        override suspend fun addCamera(): Boolean = withContext(rtcDispatcher + NonCancellable) {
            if (disposed) return@withContext false
            val opened = openCameraNow()
            // Под идущей демонстрацией камера соединениям не отдаётся.
            if (opened && screen == null) for (p in attached) p.replaceLocalVideo(this@WebRtcLocalMedia)
            opened
        }

        /** Открыть камеру, если она ещё не открыта. */
        fun openCameraNow(): Boolean {
            // Returns true at once if a camera is already open. New parts that cannot be
            // installed, because the media was disposed or another camera won, are stopped and
            // disposed here.
            if (camera != null) return true
            val parts = runCatching { openCamera(_selected.value.cameraId) }
                .onFailure { log.add("камера не открылась: $it") }.getOrNull() ?: return false
            if (!installCamera(parts)) { parts.stopSource(); parts.disposeAll(); return false }
            // Без демонстрации отложенный источник больше не нужен.
            if (screen == null) retireParked()
            return true
        }

        /** Поставить [parts] вместо [previous], если камеру тем временем не сменили
         *  и медиа не закрыты. */
        private fun installCamera(parts: VideoParts, previous: VideoParts? = null): Boolean = synchronized(cameraGate) {
            // Compare-and-set under cameraGate: installs only if camera still equals previous
            // (null for a first open). The old camera is fenced first; the new one is turned on
            // only when video is enabled and no screen runs.
            if (disposed || camera != previous) return false
            previous?.fenceCamera()
            camera = parts
            parts.setCameraActive(videoEnabled && screen == null)
            true
        }

        /**
         * Picks the preferred descriptor or the first device, and returns null with no devices.
         * Capability example: 640x480@30, 1280x720@10 and 1920x1080@30; the 10 fps mode is
         * dropped; distances 880 and 1000 pick 640x480. A 60 fps mode would be capped to 30.
         */
        private fun openCamera(preferred: String?): VideoParts? {
            val devices = MediaDevices.getVideoCaptureDevices()
            if (devices.isEmpty()) return null
            val device = devices.firstOrNull { it.descriptor == preferred } ?: devices.first()
            // Режим не ниже 15 fps, ближайший к 1280x720; без списка режимов — 1280x720@30.
            val caps = runCatching { MediaDevices.getVideoCaptureCapabilities(device) }.getOrDefault(emptyList())
            val target = caps.filter { it.frameRate >= 15 }
                .minByOrNull { abs(it.width - CAMERA_WIDTH) + abs(it.height - CAMERA_HEIGHT) }
                ?: VideoCaptureCapability(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS)

            val source = VideoDeviceSource()
            val processor = CameraEffectsProcessor(cameraEffects)
            var videoTrack: VideoTrack? = null
            try {
                source.setVideoCaptureDevice(device)
                source.setVideoCaptureCapability(VideoCaptureCapability(target.width, target.height, min(target.frameRate, CAMERA_FPS)))
                // Processing starts off and the track starts disabled; installCamera turns both on
                // through setCameraActive when video is enabled and no screen runs.
                processor.setActive(false)
                val (track, pipe) = f.processedTrack("xion-v-" + UUID.randomUUID(), source, processor)
                videoTrack = track
                // Трек выключен, пока камеру не включат через setCameraActive.
                track.setEnabled(false)
                val video = JvmVideo(track)
                val started = System.nanoTime()
                log.add("камера: ${device.name}, ${target.width}x${target.height} (запуск в фоне)")
                // Запуск источника — на потоке камер; его Future ждут перед остановкой и освобождением.
                val starting = cameraStarter.submit(Runnable {
                    runCatching {
                        source.start()
                        log.add("камера запущена за ${(System.nanoTime() - started) / 1_000_000} мс")
                    }.onFailure { log.add("камера не запустилась: $it") }
                })
                return VideoParts(source, track, video, target.width, device.descriptor, starting, processor, pipe)
            } catch (t: Throwable) {
                processor.close()
                runCatching { videoTrack?.dispose() }; runCatching { source.dispose() }
                throw t
            }
        }

        /**
         * Called on the worker from selectCamera and switchCamera. The new camera opens before the
         * old one stops, so senders move over without a gap. If another switch or dispose
         * intervened, the new camera is torn down instead. The old camera stops now and is
         * disposed after the delay.
         */
        fun reopenCamera() {
            val old = camera ?: return
            if (disposed) return
            val parts = runCatching { openCamera(_selected.value.cameraId) }.onFailure { log.add("камера не переключилась: $it") }.getOrNull() ?: return
            // Новая камера ставится, только если старую за это время не сменили.
            if (!installCamera(parts, old)) { parts.stopSource(); parts.disposeAll(); return }
            // Под идущей демонстрацией соединения камеру не видят — отправители не трогаем.
            if (screen == null) for (p in attached) p.replaceLocalVideo(this)
            old.stopSource()
            later(DISPOSE_DELAY_MS) { old.disposeAll() }
        }

        /**
         * Cycles through cameras on the worker. Example: devices A, B, C with B current gives C,
         * and C gives index (2+1)%3 = 0, so A. A current id not in the list gives -1, so index 0.
         * Fewer than two devices does nothing.
         */
        override fun switchCamera() {
            executor.execute {
                val cur = camera ?: return@execute
                val devices = runCatching { MediaDevices.getVideoCaptureDevices() }.getOrElse { return@execute }
                if (devices.size < 2) return@execute
                val i = devices.indexOfFirst { it.descriptor == cur.deviceId }
                val next = devices[(i + 1) % devices.size]
                _selected.value = _selected.value.copy(cameraId = next.descriptor)
                prefs.edit().putString(KEY_CAMERA, next.descriptor).apply()
                reopenCamera()
            }
        }

        /**
         * The setter acts only while a screen with markers runs; markersEnabled is reset to false
         * whenever a screen starts or stops, so the getter then reports false.
         */
        override var screenClickMarkers: Boolean
            get() = screen != null && markersEnabled
            set(value) { screen?.clickMarkers?.let { it.enable(value); markersEnabled = value } }
        @Volatile private var markersEnabled = false

        /**
         * Builds, starts and installs a new screen source, replacing any previous one. The
         * reported width is the cap of 1920, not a measured frame size. After installation, peers
         * switch senders, the parked source is retired, and the old screen is stopped and disposed
         * after the delay.
         */
        override suspend fun startScreen(source: RtcScreenSource): Boolean =
            withContext(rtcDispatcher + NonCancellable) {
                if (disposed) return@withContext false
                val desktop = VideoDesktopSource()
                var screenTrack: VideoTrack? = null
                val parts = try {
                    desktop.setSourceId(source.id, source.window)
                    desktop.setFrameRate(SCREEN_FPS)
                    desktop.setMaxFrameSize(SCREEN_MAX_WIDTH, SCREEN_MAX_HEIGHT)
                    // The desktop source is started before its track exists. On any failure both
                    // are freed and false is returned.
                    // Рисуем поверх кадра отметки кликов.
                    val clicks = ScreenClickMarkers(source)
                    desktop.start()
                    val (track, pipe) = f.processedTrack("xion-s-" + UUID.randomUUID(), desktop, clicks)
                    screenTrack = track
                    VideoParts(desktop, track, JvmVideo(track), SCREEN_MAX_WIDTH, pipe = pipe).also { it.clickMarkers = clicks }
                } catch (t: Throwable) {
                    log.add("демонстрация не запустилась: $t")
                    runCatching { screenTrack?.dispose() }
                    runCatching { desktop.dispose() }
                    return@withContext false
                }
                var previous: VideoParts? = null
                val installed = synchronized(cameraGate) {
                    // If the media was disposed during setup, false leads to the new parts being
                    // stopped and disposed below.
                    if (disposed) return@synchronized false
                    previous = screen
                    screen = parts
                    markersEnabled = false
                    // Камера остаётся открытой, но скрыта под демонстрацией.
                    camera?.setCameraActive(false)
                    runCatching { parts.track.setEnabled(videoEnabled) }
                    true
                }
                if (!installed) {
                    parts.stopSource()
                    parts.disposeAll()
                    return@withContext false
                }
                for (p in attached) p.replaceLocalVideo(this@WebRtcLocalMedia)
                retireParked()
                previous?.let { old ->
                    old.stopSource()
                    later(DISPOSE_DELAY_MS) { old.disposeAll() }
                }
                true
            }

        /**
         * Two cases. With a camera, the camera is shown again per videoEnabled, peers switch to
         * it, and the screen is disposed after the delay. Without one, the stopped screen becomes
         * parked and stays in senders; any older parked source is disposed after the delay.
         */
        override suspend fun stopScreen() {
            withContext(rtcDispatcher + NonCancellable) {
                var keep = false
                var retired: VideoParts? = null
                val current = synchronized(cameraGate) {
                    val active = screen ?: return@synchronized null
                    screen = null
                    markersEnabled = false
                    val cameraParts = camera
                    if (cameraParts != null) {
                        cameraParts.setCameraActive(videoEnabled)
                    } else {
                        // Без камеры трек экрана остаётся в отправителях до следующего источника.
                        retired = parked
                        parked = active
                        keep = true
                    }
                    active
                } ?: return@withContext
                // When parked, senders are left alone, since outgoing() would return the same
                // parked track anyway.
                if (!keep) for (p in attached) p.replaceLocalVideo(this@WebRtcLocalMedia)
                current.stopSource()
                if (!keep) later(DISPOSE_DELAY_MS) { current.disposeAll() }
                retired?.let { old -> later(DISPOSE_DELAY_MS) { old.disposeAll() } }
            }
        }

        /**
         * The return inside synchronized leaves retireParked itself, because synchronized is
         * inline; with nothing parked, nothing is scheduled.
         */
        private fun retireParked() {
            val retired = synchronized(cameraGate) {
                val current = parked ?: return
                parked = null
                current
            }
            later(DISPOSE_DELAY_MS) { retired.disposeAll() }
        }

        /**
         * Only the first call proceeds. Fields are cleared under cameraGate. The media leaves
         * liveMedia so device changes skip it, and attached is cleared so peers are no longer
         * switched. Audio goes silent at once. Sources stop on the worker, and native objects,
         * audio track included, are disposed DISPOSE_DELAY_MS later.
         */
        override fun dispose() {
            val active = synchronized(cameraGate) {
                if (disposed) return
                disposed = true
                camera?.fenceCamera()
                listOfNotNull(camera, screen, parked).also { camera = null; screen = null; parked = null }
            }
            liveMedia.remove(this)
            attached.clear()
            runCatching { audioTrack.setEnabled(false) }
            // Остановка — на рабочем потоке, освобождение — ещё позже.
            later(0) {
                for (p in active) p.stopSource()
                later(DISPOSE_DELAY_MS) {
                    for (p in active) p.disposeAll()
                    runCatching { audioTrack.dispose() }
                }
            }
        }
    }

    /** Одно соединение с собеседником. */
    private inner class WebRtcPeer(
        val pc: RTCPeerConnection,
        private val observer: PeerObserver,
    ) : SfuRtcPeer {
        /**
         * Set once by close(); alive() turns later signalling calls into RtcException, while media
         * and volume calls just return.
         */
        @Volatile private var closed = false

        /**
         * The audio sender is created once by addLocalTracks; the video sender is taken on the
         * first attachVideo and then reused through replaceTrack.
         */
        private var audioSender: RTCRtpSender? = null
        private var videoSender: RTCRtpSender? = null
        private var media: WebRtcLocalMedia? = null

        /**
         * The three callbacks act on the observer's gate and by-id map; an unknown track id is
         * ignored.
         */
        override fun setRemoteVolume(volume: Float) { observer.remoteAudio.volume(volume) }
        override fun setRemoteAudioEnabled(enabled: Boolean) { observer.remoteAudio.allow(enabled) }
        override fun setRemoteAudioTrackEnabled(trackId: String, enabled: Boolean) { observer.audioById[trackId]?.setEnabled(enabled) }
        override fun setRemoteAudioTrackVolume(trackId: String, volume: Double) { observer.audioById[trackId]?.setVolume(volume.toFloat()) }

        private fun alive() { if (closed) throw RtcException("соединение закрыто") }

        /**
         * Only WebRtcLocalMedia is accepted; the cast throws otherwise. Registering in attached
         * lets later source changes reach this peer. A repeat call does not add a second audio
         * sender.
         */
        override fun addLocalTracks(media: RtcLocalMedia) {
            alive()
            val m = media as WebRtcLocalMedia
            this.media = m
            m.attached.add(this)
            if (audioSender == null) audioSender = pc.addTrack(m.audioTrack, listOf(STREAM_ID))
            m.outgoingTrack()?.let { attachVideo(it) }
        }

        /**
         * Like addLocalTracks but without audio; with no outgoing video, only the registration
         * happens.
         */
        override fun addLocalVideo(media: RtcLocalMedia) {
            alive()
            val m = media as WebRtcLocalMedia
            this.media = m
            m.attached.add(this)
            m.outgoingTrack()?.let { attachVideo(it) }
        }

        /** Поставить в отправитель текущее исходящее видео без нового согласования;
         *  если видеоотправителя ещё нет — подключить трек через [attachVideo]. */
        override fun replaceLocalVideo(media: RtcLocalMedia) {
            // Called by the media after a source change. With no outgoing track, the sender keeps
            // whatever it had; a failed replaceTrack is logged.
            if (closed) return
            val track = (media as WebRtcLocalMedia).outgoingTrack() ?: return
            val vs = videoSender
            if (vs == null) attachVideo(track) else runCatching { vs.replaceTrack(track) }
                .onFailure { log.add("видео не подменилось: $it") }
        }

        /**
         * Подключить исходящий видеотрек. Есть отправитель — заменить в нём трек. Иначе
         * занять свободный видеотрансивер (например, recvonly из [ensureVideoReceive]) и
         * включить в нём отправку; если такого нет — обычный addTrack.
         */
        fun attachVideo(track: VideoTrack) {
            // Example: a recvonly transceiver from ensureVideoReceive holds the dummy track, so it
            // is free. It gets the real track, and its direction goes from RECV_ONLY to SEND_RECV,
            // or INACTIVE to SEND_ONLY. A direction change takes effect through the next
            // offer/answer, while a track swap in an existing sender does not need one.
            val existing = videoSender
            if (existing != null) {
                runCatching { existing.replaceTrack(track) }
                return
            }
            val transceiver = freeVideoTransceiver()
            if (transceiver != null) {
                val sender = transceiver.sender
                sender.replaceTrack(track)
                runCatching { sender.setStreams(listOf(STREAM_ID)) }
                transceiver.direction = when (val dir = transceiver.direction) {
                    RTCRtpTransceiverDirection.RECV_ONLY -> RTCRtpTransceiverDirection.SEND_RECV
                    RTCRtpTransceiverDirection.INACTIVE -> RTCRtpTransceiverDirection.SEND_ONLY
                    else -> dir
                }
                videoSender = sender
            } else {
                videoSender = pc.addTrack(track, listOf(STREAM_ID))
            }
        }

        /** Видеотрансивер, в отправителе которого нет трека или стоит подставной трек приёма. */
        private fun freeVideoTransceiver(): RTCRtpTransceiver? = runCatching {
            // A transceiver qualifies if it is not stopped, receives video, and its sender has no
            // track or only the dummy. If reading the transceivers throws, null sends attachVideo
            // to addTrack.
            pc.transceivers.firstOrNull { t ->
                !t.stopped() && t.receiver?.track?.kind == "video" &&
                    t.sender?.track.let { it == null || it.id == recvDummyId }
            }
        }.getOrNull()

        /**
         * Если в соединении нет видеотрансивера, добавить recvonly-трансивер с подставным
         * треком: offer несёт видео, и камеру можно подключить позже через [attachVideo].
         */
        private fun ensureVideoReceive() {
            // If the transceivers cannot be read, getOrDefault(true) treats video as present, so
            // nothing is added.
            val has = runCatching { pc.transceivers.any { !it.stopped() && it.receiver?.track?.kind == "video" } }
                .getOrDefault(true)
            if (has) return
            val dummy = recvOnlyTrack() ?: return
            runCatching {
                pc.addTransceiver(dummy, RTCRtpTransceiverInit().apply {
                    direction = RTCRtpTransceiverDirection.RECV_ONLY
                    streamIds = listOf(STREAM_ID)
                })
            }.onFailure { log.add("трансивер приёма видео не добавлен: $it") }
        }

        /**
         * A video receive transceiver is ensured before the offer so it carries a video section
         * even without a camera.
         */
        override suspend fun createOffer(): String {
            alive()
            ensureVideoReceive()
            return createSdp { pc.createOffer(RTCOfferOptions(), it) }
        }

        override suspend fun createAnswer(): String {
            alive(); return createSdp { pc.createAnswer(RTCAnswerOptions(), it) }
        }
        override suspend fun setLocalDescription(kind: SdpKind, sdp: String) {
            alive()
            setSdp { pc.setLocalDescription(RTCSessionDescription(kind.webrtc, sdp), it) }
        }
        override suspend fun rollback() {
            alive()
            // Rollback is sent as a local description of type ROLLBACK with an empty SDP body.
            setSdp { pc.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), it) }
        }
        override suspend fun setRemoteDescription(kind: SdpKind, sdp: String) {
            alive()
            setSdp { pc.setRemoteDescription(RTCSessionDescription(kind.webrtc, sdp), it) }
        }
        override suspend fun addIceCandidate(candidate: RtcCandidate) {
            alive()
            // A missing mid becomes an empty string and a missing index becomes 0 before building
            // the native candidate.
            val c = RTCIceCandidate(candidate.sdpMid ?: "", candidate.sdpMLineIndex ?: 0, candidate.candidate)
            // A failure is rethrown as RtcException carrying the original message, or a default
            // text if it has none.
            runCatching { pc.addIceCandidate(c) }.getOrElse { throw RtcException(it.message ?: "кандидат не принят") }
        }
        override fun restartIce() { alive(); pc.restartIce() }

        /**
         * Bridges the getStats callback into a coroutine. A callback arriving after the timeout
         * finds the continuation inactive and is dropped. Type names are rewritten by wire, for
         * example INBOUND_RTP becomes "inbound-rtp".
         */
        override suspend fun stats(): List<RtcStat> {
            alive()
            return withTimeoutOrNull(STATS_TIMEOUT_MS) {
                suspendCancellableCoroutine<List<RtcStat>> { cont ->
                    pc.getStats { report ->
                        val list = buildList {
                            for ((id, stat) in report.stats) {
                                add(RtcStat(stat.type.wire, id, stat.attributes))
                            }
                        }
                        if (cont.isActive) cont.resume(list)
                    }
                }
            } ?: throw RtcException("статистика: нет ответа")
        }

        /**
         * Read, modify, write of sender parameters. A null encodings list is replaced with a new
         * one; an empty list gets one active encoding with the cap; otherwise every encoding is
         * capped. Example: bps = 32000 sets maxBitrate 32000 on each. Failures are swallowed.
         */
        override fun capAudioBitrate(bps: Int) {
            if (closed) return
            val s = audioSender ?: return
            runCatching {
                val p = s.parameters
                val enc = p.encodings ?: ArrayList<RTCRtpEncodingParameters>().also { p.encodings = it }
                if (enc.isEmpty()) {
                    enc += RTCRtpEncodingParameters().apply {
                        active = true; maxBitrate = bps
                    }
                } else for (e in enc) {
                    e.maxBitrate = bps
                }
                s.parameters = p
            }
        }

        /**
         * Same read, modify, write as capAudioBitrate, adding frame rate and downscale. Per the
         * WebRTC standard, scaleResolutionDownBy 2.0 sends 1280x720 as 640x360.
         */
        override fun capVideo(bps: Int, fps: Int, scaleDown: Double) {
            if (closed) return
            val s = videoSender ?: return
            runCatching {
                val p = s.parameters
                val enc = p.encodings ?: ArrayList<RTCRtpEncodingParameters>().also { p.encodings = it }
                if (enc.isEmpty()) {
                    enc += RTCRtpEncodingParameters().apply {
                        active = true; maxBitrate = bps
                        maxFramerate = fps.toDouble()
                        scaleResolutionDownBy = scaleDown
                    }
                } else for (e in enc) {
                    e.maxBitrate = bps
                    e.maxFramerate = fps.toDouble()
                    e.scaleResolutionDownBy = scaleDown
                }
                s.parameters = p
            }
        }

        /**
         * Only the first call proceeds. The peer leaves its media's attached set so source
         * switches skip it. The remote video list is copied now. The native close and clearing of
         * the audio gate run on the worker, and remote videos are released DISPOSE_DELAY_MS after
         * that.
         */
        override fun close() {
            if (closed) return
            closed = true
            // Закрытие — на рабочем потоке, входящие видео освобождаются с задержкой.
            val m = media
            m?.attached?.remove(this)
            val videos = observer.remoteVideos.toList()
            later(0) {
                runCatching { pc.close() }
                observer.remoteAudio.clear()
                later(DISPOSE_DELAY_MS) { for (v in videos) v.release() }
            }
        }

        /**
         * Turns a create-description callback into a suspend result: success with SDP resumes,
         * null SDP or failure throws, and no callback within OP_TIMEOUT_MS throws. The isActive
         * checks drop callbacks that arrive after the timeout.
         */
        private suspend fun createSdp(start: (CreateSessionDescriptionObserver) -> Unit): String =
            withTimeoutOrNull(OP_TIMEOUT_MS) {
                suspendCancellableCoroutine<String> { cont ->
                    start(object : CreateSessionDescriptionObserver {
                        override fun onSuccess(description: RTCSessionDescription?) {
                            if (!cont.isActive) return
                            val sdp = description?.sdp
                            if (sdp != null) cont.resume(sdp) else cont.resumeWithException(RtcException("пустое описание сессии"))
                        }
                        override fun onFailure(error: String?) {
                            if (cont.isActive) cont.resumeWithException(RtcException(error ?: "описание сессии не создано"))
                        }
                    })
                }
            } ?: throw RtcException("описание сессии: нет ответа")

        /**
         * Same bridge for applying a description. The block yields Unit on success, so a null
         * result can only mean the timeout expired.
         */
        private suspend fun setSdp(start: (SetSessionDescriptionObserver) -> Unit) {
            val ok = withTimeoutOrNull(OP_TIMEOUT_MS) {
                suspendCancellableCoroutine<Unit> { cont ->
                    start(object : SetSessionDescriptionObserver {
                        override fun onSuccess() { if (cont.isActive) cont.resume(Unit) }
                        override fun onFailure(error: String?) {
                            if (cont.isActive) cont.resumeWithException(RtcException(error ?: "описание не применено"))
                        }
                    })
                }
            }
            ok ?: throw RtcException("применение описания: нет ответа")
        }
    }
}

/**
 * Stand-in: webrtc-java 0.14 gives a remote audio track no gain of its own (only the whole speaker
 * has a volume), so a participant's volume is kept by the engine but not applied to playback.
 */
private fun AudioTrack.setVolume(level: Float) = Unit
