package app.hub.model

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import java.util.concurrent.ConcurrentHashMap

/**
 * The livecast's WebRTC side: the ICE servers (IceConfigFetcher applies the backend's), the screen
 * track captured with the consent in [permissionData], and one peer connection per viewer.
 */
class IceServerStore(private val context: Context, private val permissionData: Intent) {
    @Volatile var servers: List<PeerConnection.IceServer> = emptyList()
    val peerConnections = ConcurrentHashMap<String, PeerConnection>()
    @Volatile var session: StreamingHubClient.Session? = null
    private var capturer: ScreenCapturerAndroid? = null

    private val factory by lazy {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /** Captured from the first viewer on, at the display's size. */
    private val screenTrack: VideoTrack by lazy {
        val source = factory.createVideoSource(true)
        capturer = ScreenCapturerAndroid(permissionData, object : MediaProjection.Callback() {}).apply {
            initialize(SurfaceTextureHelper.create("ScreenCapture", null), context, source.capturerObserver)
            val metrics = context.resources.displayMetrics
            startCapture(metrics.widthPixels, metrics.heightPixels, 30)
        }
        factory.createVideoTrack("screen", source)
    }

    /** A peer connection for [viewerId] sending the screen; its offer goes to the viewer through the hub. */
    fun addViewerStream(viewerId: String) {
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(servers), ViewerPeerObserver(this, viewerId)) ?: return
        pc.addTrack(screenTrack, listOf("livecast"))
        // A viewer that connects again gets a new peer connection.
        peerConnections.put(viewerId, pc)?.close()
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                session?.hubClient?.invokeHub("SendOffer", viewerId, sdp.description)
                pc.setLocalDescription(this, sdp)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) = onSetFailure(error)
            override fun onSetFailure(error: String?) {
                Log.w("WebRTCStreamer", "offer for $viewerId failed: $error")
            }
        }, MediaConstraints())
    }

    /** Closes every viewer's peer connection and stops capturing. */
    fun close() {
        peerConnections.keys.forEach { peerConnections.remove(it)?.close() }
        capturer?.dispose()
    }
}
