/*
 * Runs a many-to-many video meeting on Android. It captures the local camera and microphone, joins
 * the room through the API, and keeps one WebRTC peer connection for each other participant. start
 * sets up media, then launches two loops: one polls every 900 ms for roster and signalling events,
 * and the other refreshes chat every 3 s. Offers, answers and ICE candidates travel as small JSON
 * payloads through sendMeetingSignal. UI state and remote renderers are exposed as StateFlows, and
 * close releases connections and media, disposing the factory and EGL context last.
 */
package com.evlerio.softphone.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evlerio.softphone.data.ApiClient
import com.evlerio.softphone.data.Meeting
import com.evlerio.softphone.data.MeetingParticipant
import com.evlerio.softphone.data.MeetingSignalEvent
import java.io.Closeable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Owns every native WebRTC object it creates, so callers must call close exactly when the meeting
 * screen goes away.
 */
class NativeMeetingSession(
    private val context: Context,
    private val api: ApiClient,
    private val meeting: Meeting,
) : Closeable {
    /**
     * Used by ICE state callbacks to hand removePeer back to the main looper, where the rest of
     * the code touching peers runs.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps a failed child launch, such as one signal send, from cancelling the poll
     * loops. Main.immediate keeps peers and the flows on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One EGL context is shared by the local renderer, every remote renderer, the codec factories
     * and the capture helper.
     */
    private val eglBase = EglBase.create()
    /**
     * Keyed by remote peer id. It is read and changed only from main-thread code and posted
     * callbacks.
     */
    private val peers = mutableMapOf<String, Peer>()
    /**
     * Looks like "android-1a2b3c4d": the first 8 characters of a random UUID. syncRoster compares
     * it as a string to choose the offering side.
     */
    private val peerId = "android-${UUID.randomUUID().toString().take(8)}"
    val localRenderer = SurfaceViewRenderer(context)
    /**
     * Grows only in ensurePeer and shrinks only in removePeer, so it mirrors the keys of peers.
     */
    private val _remoteRenderers = MutableStateFlow<Map<String, SurfaceViewRenderer>>(emptyMap())
    val remoteRenderers: StateFlow<Map<String, SurfaceViewRenderer>> = _remoteRenderers
    private val _ui = MutableStateFlow(NativeMeetingUi())
    val ui: StateFlow<NativeMeetingUi> = _ui
    private val factory: PeerConnectionFactory
    private var capturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var pollJob: Job? = null
    private var messagesJob: Job? = null
    /**
     * Makes start run at most once per instance.
     */
    private var started = false
    /**
     * Global WebRTC initialization must happen before the factory is built; the companion does it
     * once per process.
     */
    init {
        ensureInitialized(context)
        localRenderer.init(eglBase.eglBaseContext, null)
        localRenderer.setMirror(true)
        localRenderer.setEnableHardwareScaler(true)
        // The two true flags enable the Intel VP8 encoder and H.264 High profile support in the
        // default encoder factory.
        val encoder = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val decoder = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        factory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoder).setVideoDecoderFactory(decoder).createPeerConnectionFactory()
    }

    fun start() {
        if (started) return
        started = true
        scope.launch {
            try {
                _ui.update { it.copy(status = "Starting camera and microphone") }
                setupLocalMedia()
                _ui.update { it.copy(status = "Joining ${meeting.title}") }
                // getOrThrow turns a failed Result into an exception, so a join failure lands in
                // the catch and shows "Unable to join meeting".
                val joined = api.joinMeetingRoom(meeting.joinCode, peerId).getOrThrow()
                // Seeds the event cursor, so the first poll asks only for events after the join
                // snapshot.
                afterSeq = joined.seq
                _ui.update { it.copy(connected = true, status = "Connected", participants = joined.roster, messages = joined.messages, error = null) }
                // Runs before the loops start, so peers for participants already present are
                // created and offers sent straight away.
                syncRoster(joined.roster)
                // Both loops are children of scope, and close cancels them individually and
                // through scope.
                pollJob = launch { pollLoop() }
                messagesJob = launch { messagesLoop() }
            } catch (error: Throwable) {
                _ui.update { it.copy(connected = false, status = "Unable to join meeting", error = error.message ?: "Meeting failed") }
            }
        }
    }

    fun toggleMic() {
        val next = !_ui.value.micMuted
        // The track is enabled when not muted; before setup only the UI flag changes, and
        // setupLocalMedia applies it to the new track.
        audioTrack?.setEnabled(!next)
        _ui.update { it.copy(micMuted = next) }
    }

    fun toggleCamera() {
        val next = !_ui.value.cameraOff
        videoTrack?.setEnabled(!next)
        _ui.update { it.copy(cameraOff = next) }
    }

    /**
     * Trims the text and ignores blank input. On success the returned message is appended locally;
     * the next messagesLoop pass replaces the whole list with the server's copy.
     */
    fun sendMessage(body: String) {
        val clean = body.trim()
        if (clean.isBlank()) return
        scope.launch {
            api.sendMeetingRoomMessage(meeting.joinCode, clean)
                .onSuccess { message -> _ui.update { it.copy(messages = it.messages + message, error = null) } }
                .onFailure { error -> _ui.update { it.copy(error = error.message ?: "Could not send meeting message") } }
        }
    }

    /**
     * If no camera exists, createCameraCapturer throws here, and start reports the failure before
     * any join request is made.
     */
    private suspend fun setupLocalMedia() = withContext(Dispatchers.Main.immediate) {
        surfaceHelper = SurfaceTextureHelper.create("evlerio-video-capture", eglBase.eglBaseContext)
        videoSource = factory.createVideoSource(false)
        capturer = createCameraCapturer()
        capturer?.initialize(surfaceHelper, context, videoSource?.capturerObserver)
        // Requests 1280×720 at 30 fps; the capturer may adapt this to what the device supports.
        capturer?.startCapture(1280, 720, 30)
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("evlerio-audio-$peerId", audioSource)
        videoTrack = factory.createVideoTrack("evlerio-video-$peerId", videoSource)
        // Mute or camera off tapped while setup ran holds for the new tracks.
        audioTrack?.setEnabled(!_ui.value.micMuted)
        videoTrack?.setEnabled(!_ui.value.cameraOff)
        videoTrack?.addSink(localRenderer)
    }

    /**
     * Tries the front camera first, then the back camera, and throws when neither is found.
     */
    private fun createCameraCapturer(): VideoCapturer {
        val enumerator = Camera2Enumerator(context)
        return createCapturer(enumerator, front = true)
            ?: createCapturer(enumerator, front = false)
            ?: error("No camera available")
    }

    private fun createCapturer(enumerator: CameraEnumerator, front: Boolean): VideoCapturer? {
        // Takes the first device name matching the wanted facing and returns null when none
        // matches.
        val name = enumerator.deviceNames.firstOrNull { if (front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it) }
            ?: return null
        return enumerator.createCapturer(name, null)
    }

    /**
     * Server sequence cursor, updated from join and every successful poll, so each event is
     * processed once.
     */
    private var afterSeq = 0

    /**
     * A failed poll only sets the error text and the loop keeps going. Cancelling the job stops it
     * at the next delay.
     */
    private suspend fun pollLoop() {
        delay(900)
        while (true) {
            api.meetingRoomEvents(meeting.joinCode, peerId, afterSeq)
                .onSuccess { events ->
                    afterSeq = events.seq
                    _ui.update { it.copy(participants = events.roster, error = null) }
                    syncRoster(events.roster)
                    events.signals.forEach { handleSignal(it) }
                }
                .onFailure { error -> _ui.update { it.copy(error = error.message ?: "Meeting signaling failed") } }
            delay(900)
        }
    }

    /**
     * Failures are ignored silently. Each success replaces the message list wholesale.
     */
    private suspend fun messagesLoop() {
        delay(3_000)
        while (true) {
            api.meetingRoomMessages(meeting.joinCode).onSuccess { messages ->
                _ui.update { it.copy(messages = messages) }
            }
            delay(3_000)
        }
    }

    /**
     * Closes peers whose ids left the roster and ensures a peer exists for every other listed id.
     * Example: local "android-aa" and remote "android-bb": "android-aa" < "android-bb", so this
     * side offers while the other side waits.
     */
    private fun syncRoster(roster: List<MeetingParticipant>) {
        val remoteIds = roster.filter { it.peerId != peerId }.map { it.peerId }.toSet()
        peers.keys.filter { it !in remoteIds }.forEach(::removePeer)
        roster.filter { it.peerId in remoteIds }.forEach { participant ->
            // The side with the smaller peer id sends the offer.
            ensurePeer(participant.peerId, initiator = peerId < participant.peerId)
        }
    }

    /**
     * Returns the existing peer when one is present. Otherwise it builds a renderer and a
     * connection using one public STUN server, adds the local tracks under stream id "evlerio",
     * publishes the renderer, and offers only when initiator is true.
     */
    private fun ensurePeer(remotePeerId: String, initiator: Boolean): Peer {
        peers[remotePeerId]?.let { return it }
        val renderer = SurfaceViewRenderer(context).apply {
            init(eglBase.eglBaseContext, null)
            setMirror(false)
            setEnableHardwareScaler(true)
        }
        val config = PeerConnection.RTCConfiguration(listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()))
        val pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
            // A peer that disconnects, fails or closes is dropped. If the participant is still on
            // the roster, the next poll's syncRoster creates a fresh connection.
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                if (newState == PeerConnection.IceConnectionState.CONNECTED) _ui.update { it.copy(status = "Media connected") }
                if (newState == PeerConnection.IceConnectionState.DISCONNECTED || newState == PeerConnection.IceConnectionState.FAILED || newState == PeerConnection.IceConnectionState.CLOSED) {
                    mainHandler.post { removePeer(remotePeerId) }
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
            // Each gathered candidate is sent as its own signal to that one remote peer.
            override fun onIceCandidate(candidate: IceCandidate) {
                scope.launch { api.sendMeetingSignal(meeting.joinCode, peerId, remotePeerId, candidate.toSignalPayload()) }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            // onAddStream and onAddTrack can both deliver the remote video; either path attaches
            // it to the same renderer.
            override fun onAddStream(stream: MediaStream) {
                stream.videoTracks.firstOrNull()?.addSink(renderer)
            }
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(dataChannel: DataChannel) = Unit
            override fun onRenegotiationNeeded() = Unit
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                val track = receiver.track()
                if (track is VideoTrack) track.addSink(renderer)
            }
        }) ?: error("Could not create peer connection")
        audioTrack?.let { pc.addTrack(it, listOf("evlerio")) }
        videoTrack?.let { pc.addTrack(it, listOf("evlerio")) }
        val peer = Peer(pc, renderer)
        peers[remotePeerId] = peer
        _remoteRenderers.update { it + (remotePeerId to renderer) }
        if (initiator) createOffer(remotePeerId, pc)
        return peer
    }

    /**
     * Chains create → setLocalDescription → sendSdp. The SDP is sent only after it is applied
     * locally, and failures end the chain silently.
     */
    private fun createOffer(remotePeerId: String, pc: PeerConnection) {
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() = sendSdp(remotePeerId, desc)
                }, desc)
            }
        }, MediaConstraints())
    }

    /**
     * Called only after a remote offer has been applied. It follows the same create, set-local,
     * send chain as createOffer.
     */
    private fun createAnswer(remotePeerId: String, pc: PeerConnection) {
        pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() = sendSdp(remotePeerId, desc)
                }, desc)
            }
        }, MediaConstraints())
    }

    /**
     * A signal from an unknown sender creates that peer as non-initiator, so an offer that arrives
     * before the roster still gets answered. Blank senders are skipped.
     */
    private fun handleSignal(event: MeetingSignalEvent) {
        if (event.from.isBlank()) return
        val peer = ensurePeer(event.from, initiator = false)
        val payload = JSONObject(event.payloadJson)
        payload.optJSONObject("sdp")?.let { sdp ->
            val desc = SessionDescription(SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp"))
            peer.connection.setRemoteDescription(object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    // An applied answer ends negotiation here. Only an offer triggers
                    // createAnswer.
                    if (desc.type == SessionDescription.Type.OFFER) createAnswer(event.from, peer.connection)
                }
            }, desc)
            // A payload carrying sdp is not also read for a candidate.
            return
        }
        payload.optJSONObject("candidate")?.let { candidate ->
            runCatching {
                // Errors from parsing or adding a candidate are swallowed, so one bad candidate
                // doesn't stop the rest of the signals in the batch.
                peer.connection.addIceCandidate(IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.getString("candidate")))
            }
        }
    }

    /**
     * Sends {"sdp":{"type":"offer","sdp":"v=0..."}} or the same shape with "answer", matching what
     * handleSignal reads.
     */
    private fun sendSdp(remotePeerId: String, desc: SessionDescription) {
        scope.launch {
            val payload = JSONObject().put("sdp", JSONObject().put("type", desc.type.name.lowercase(Locale.US)).put("sdp", desc.description))
            api.sendMeetingSignal(meeting.joinCode, peerId, remotePeerId, payload)
        }
    }

    /**
     * Builds {"candidate":{"candidate":…, "sdpMid":…, "sdpMLineIndex":…}}, the shape handleSignal
     * parses.
     */
    private fun IceCandidate.toSignalPayload(): JSONObject {
        return JSONObject().put("candidate", JSONObject().put("candidate", sdp).put("sdpMid", sdpMid).put("sdpMLineIndex", sdpMLineIndex))
    }

    /**
     * Does nothing for an unknown id, so repeated calls from ICE callbacks and roster sync have no
     * effect. Each release step is wrapped, so one throwing step doesn't skip the rest.
     */
    private fun removePeer(remotePeerId: String) {
        val peer = peers.remove(remotePeerId) ?: return
        runCatching { peer.connection.close() }
        runCatching { peer.connection.dispose() }
        runCatching { peer.renderer.release() }
        _remoteRenderers.update { it - remotePeerId }
    }

    /**
     * The leave request runs on its own IO scope because scope is cancelled just below. Peers and
     * local media are released before the factory and EGL context they were created from.
     */
    override fun close() {
        val id = peerId
        val code = meeting.joinCode
        CoroutineScope(Dispatchers.IO).launch {
            api.leaveMeetingRoom(code, id)
        }
        pollJob?.cancel()
        messagesJob?.cancel()
        scope.cancel()
        peers.keys.toList().forEach(::removePeer)
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { videoTrack?.dispose() }
        runCatching { audioTrack?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { surfaceHelper?.dispose() }
        runCatching { localRenderer.release() }
        runCatching { factory.dispose() }
        runCatching { eglBase.release() }
    }

    /**
     * Pairs a connection with the renderer that shows its remote video, so removePeer can release
     * both together.
     */
    private data class Peer(val connection: PeerConnection, val renderer: SurfaceViewRenderer)

    /**
     * No-op observer, so callers override only the success callback they need. Create and set
     * failures are ignored.
     */
    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = Unit
        override fun onSetFailure(error: String) = Unit
    }

    companion object {
        /**
         * Process-wide flag; compareAndSet makes initialize run once even when sessions are built
         * from several threads.
         */
        private val initialized = AtomicBoolean(false)
        private fun ensureInitialized(context: Context) {
            if (!initialized.compareAndSet(false, true)) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions(),
            )
        }
    }
}
