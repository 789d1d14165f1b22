// Stand-in for the WebRTC Android library (org.webrtc): its media side, whose native engine, GL
// rendering and camera can't run here. It holds only what the app calls: tracks that keep their
// enabled state and sinks, audio and video sources, an EGL context handle, codec factories, a
// camera enumerator listing one front camera ("front") whose capturer starts and stops, and
// SurfaceViewRenderer as a real android.view.View. No frames are made or drawn.
package org.webrtc

import android.content.Context
import android.graphics.Color
import android.view.View

/** Something a video track delivers frames to; this stand-in delivers none. */
interface VideoSink

abstract class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true
    private var disposed = false

    fun id() = id
    fun kind() = kind
    fun enabled() = enabled

    fun setEnabled(enable: Boolean): Boolean {
        checkNotDisposed()
        enabled = enable
        return true
    }

    open fun dispose() {
        disposed = true
    }

    protected fun checkNotDisposed() = check(!disposed) { "MediaStreamTrack has been disposed." }

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        checkNotDisposed()
        sinks += sink
    }

    /** The sinks added so far (a track keeps each once). */
    fun sinks(): List<VideoSink> = sinks.toList()

    override fun dispose() {
        sinks.clear()
        super.dispose()
    }
}

class AudioSource internal constructor() {
    fun dispose() = Unit
}

class VideoSource internal constructor() {
    /** Where a capturer reports to; frames would flow on to the track, and here there are none. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = Unit
        override fun onCapturerStopped() = Unit
    }

    fun dispose() = Unit
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

/** Handle of a shared EGL context; nothing is drawn with it here. */
class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    fun release() = Unit

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    /** Only named by createCapturer; this stand-in raises no camera events. */
    interface CameraEventsHandler
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}

/** One camera, "front", facing the user; null for any other name. */
class Camera2Enumerator(context: Context) : CameraEnumerator {
    override val deviceNames = arrayOf(FRONT)
    override fun isFrontFacing(deviceName: String) = deviceName == FRONT
    override fun isBackFacing(deviceName: String) = false
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName == FRONT) CameraCapturer() else null

    private class CameraCapturer : CameraVideoCapturer {
        private var observer: CapturerObserver? = null
        private var initialized = false
        private var capturing = false

        override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver?) {
            observer = capturerObserver
            initialized = true
        }

        override fun startCapture(width: Int, height: Int, framerate: Int) {
            check(initialized) { "CameraCapturer must be initialized before calling startCapture." }
            if (capturing) return
            capturing = true
            observer?.onCapturerStarted(true)
        }

        override fun stopCapture() {
            if (!capturing) return
            capturing = false
            observer?.onCapturerStopped()
        }

        override fun dispose() = stopCapture()
    }

    private companion object {
        const val FRONT = "front"
    }
}

class RendererCommon private constructor() {
    /** Only named by SurfaceViewRenderer.init; this stand-in renders nothing to report. */
    interface RendererEvents
}

/** A real View that stands where video would be drawn: black (no frames come), mirrored on request. */
class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    private var initialized = false

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        check(!initialized) { "Already initialized" }
        initialized = true
        setBackgroundColor(Color.BLACK)
    }

    /** Mirrors the view left to right, as the front camera preview is shown. */
    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }

    /** Hardware scaling has nothing to do where nothing is drawn. */
    fun setEnableHardwareScaler(enabled: Boolean) = Unit

    fun release() {
        initialized = false
    }
}
