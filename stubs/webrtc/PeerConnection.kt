// Stand-in for the WebRTC Android library (org.webrtc): its peer connections, whose native media
// engine can't run here. It holds only what the app calls: the factory, peer connections that make
// and take session descriptions (the SDP text names each added track) and ICE candidates, and
// report remote tracks, gathering and connection state to their observer. No media flows. Observer
// and SdpObserver callbacks are posted on the main looper (the real library calls them on its
// signaling thread); the state they report is changed at once, in call order, as the real
// signaling thread's queue does.
package org.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import kotlin.random.Random

class PeerConnectionFactory private constructor() {
    private var disposed = false

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id).also { requireNotNull(source) }

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id).also { requireNotNull(source) }

    /** Null once the factory is disposed. */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(observer)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}

class MediaConstraints

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type {
        OFFER, ANSWER;

        companion object {
            /** "offer" or "answer", as written in signaling messages. */
            @JvmStatic
            fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase(Locale.US))
        }
    }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class MediaStream internal constructor(val id: String) {
    val audioTracks = mutableListOf<AudioTrack>()
    val videoTracks = mutableListOf<VideoTrack>()
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

/** Only named by PeerConnection.Observer; this stand-in opens no data channels. */
class DataChannel private constructor()

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { GATHERING, COMPLETE }

    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic
            fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
    }

    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private val localTracks = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private val remoteTrackIds = mutableSetOf<String>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var signalingState = SignalingState.STABLE
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var gathered = false
    private var connected = false
    private var closed = false

    /** The track goes into every later offer or answer, under the given stream ids. */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        check(!closed) { "PeerConnection is closed" }
        localTracks += track to streamIds.toList()
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (closed) return post(always = true) { sdpObserver.onCreateFailure("PeerConnection is closed") }
        val desc = SessionDescription(SessionDescription.Type.OFFER, localSdp())
        post { sdpObserver.onCreateSuccess(desc) }
    }

    /** Needs a remote offer. */
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val error = when {
            closed -> "PeerConnection is closed"
            signalingState != SignalingState.HAVE_REMOTE_OFFER -> "createAnswer needs a remote offer"
            else -> null
        }
        if (error != null) return post(always = true) { sdpObserver.onCreateFailure(error) }
        val desc = SessionDescription(SessionDescription.Type.ANSWER, localSdp())
        post { sdpObserver.onCreateSuccess(desc) }
    }

    /** Sets our side; the first one starts gathering, which yields one local host candidate. */
    fun setLocalDescription(sdpObserver: SdpObserver, desc: SessionDescription) {
        val next = when (desc.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf { signalingState == SignalingState.STABLE }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_REMOTE_OFFER }
        }
        if (closed || next == null) {
            val state = if (closed) "closed" else signalingState.name
            return post(always = true) { sdpObserver.onSetFailure("Can't set local ${desc.type} in state $state") }
        }
        localDescription = desc
        changeSignalingState(next)
        post { sdpObserver.onSetSuccess() }
        if (!gathered) {
            gathered = true
            val candidate = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${Random.nextInt(49152, 65536)} typ host")
            post {
                observer.onIceGatheringChange(IceGatheringState.GATHERING)
                observer.onIceCandidate(candidate)
                observer.onIceGatheringChange(IceGatheringState.COMPLETE)
            }
        }
        connectIfReady()
    }

    /** Sets the other side; each track its SDP names for the first time is reported by onAddTrack. */
    fun setRemoteDescription(sdpObserver: SdpObserver, desc: SessionDescription) {
        val next = when (desc.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf { signalingState == SignalingState.STABLE }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_LOCAL_OFFER }
        }
        if (closed || next == null) {
            val state = if (closed) "closed" else signalingState.name
            return post(always = true) { sdpObserver.onSetFailure("Can't set remote ${desc.type} in state $state") }
        }
        remoteDescription = desc
        changeSignalingState(next)
        for ((track, stream) in newRemoteTracks(desc.description)) {
            post { observer.onAddTrack(RtpReceiver(track), arrayOf(stream)) }
        }
        post { sdpObserver.onSetSuccess() }
        connectIfReady()
    }

    /** Kept and true once a remote description is set; false before that or once closed. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null) return false
        remoteCandidates += candidate
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        signalingState = SignalingState.CLOSED
        post(always = true) {
            observer.onIceConnectionChange(IceConnectionState.CLOSED)
            observer.onSignalingChange(SignalingState.CLOSED)
        }
    }

    fun dispose() = close()

    private fun changeSignalingState(next: SignalingState) {
        if (next == signalingState) return
        signalingState = next
        post { observer.onSignalingChange(next) }
    }

    private fun connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) return
        connected = true
        post { observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
    }

    /** One m= section per added track, each naming the track in an a=msid line per stream id. */
    private fun localSdp() = buildString {
        append("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        localTracks.forEachIndexed { mid, (track, streamIds) ->
            val kind = track.kind()
            append("m=$kind 9 UDP/TLS/RTP/SAVPF ${if (kind == MediaStreamTrack.AUDIO_TRACK_KIND) 111 else 96}\r\n")
            append("a=mid:$mid\r\n")
            streamIds.ifEmpty { listOf("-") }.forEach { append("a=msid:$it ${track.id()}\r\n") }
        }
    }

    /** The tracks an SDP names (m= kind, a=msid stream and track) that were not reported before. */
    private fun newRemoteTracks(sdp: String): List<Pair<MediaStreamTrack, MediaStream>> {
        val streams = mutableMapOf<String, MediaStream>()
        val found = mutableListOf<Pair<MediaStreamTrack, MediaStream>>()
        var kind = ""
        for (line in sdp.lineSequence().map { it.trim() }) {
            if (line.startsWith("m=")) kind = line.removePrefix("m=").substringBefore(' ')
            if (!line.startsWith("a=msid:")) continue
            val streamId = line.removePrefix("a=msid:").substringBefore(' ')
            val trackId = line.substringAfter(' ', "").trim()
            if (trackId.isEmpty() || !remoteTrackIds.add(trackId)) continue
            val stream = streams.getOrPut(streamId) { MediaStream(streamId) }
            val track = when (kind) {
                MediaStreamTrack.AUDIO_TRACK_KIND -> AudioTrack(trackId).also { stream.audioTracks += it }
                MediaStreamTrack.VIDEO_TRACK_KIND -> VideoTrack(trackId).also { stream.videoTracks += it }
                else -> continue
            }
            found += track to stream
        }
        return found
    }

    /** Callbacks queued before close() are dropped, except those marked always. */
    private fun post(always: Boolean = false, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (always || !closed) block() }
    }
}
