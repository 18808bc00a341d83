package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

/**
 * STAND-IN for org.webrtc's factory and screen-capture classes (the native engine can't load on the
 * JVM). The factory makes stand-in peer connections, sources and tracks; ScreenCapturerAndroid
 * captures nothing and takes nothing real from MediaProjection.
 */
class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id, source)

    companion object {
        @Volatile private var initialized = false
        // Only sets a flag here, whereas org.webrtc's initialize loads its native library.
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    internal fun id() = id
    internal fun kind() = kind
}

class VideoTrack internal constructor(id: String, source: VideoSource) : MediaStreamTrack(id, "video")

interface CapturerObserver

class VideoSource internal constructor(isScreencast: Boolean) {
    val capturerObserver = object : CapturerObserver {}
}

interface EglBase {
    interface Context
}

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

class ScreenCapturerAndroid(permissionData: Intent, callback: MediaProjection.Callback) {
    /**
     * initialize and startCapture do nothing here, unlike org.webrtc's, which start a
     * MediaProjection and deliver frames to the observer.
     */
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}

    fun startCapture(width: Int, height: Int, framerate: Int) {}

    fun dispose() {}
}
