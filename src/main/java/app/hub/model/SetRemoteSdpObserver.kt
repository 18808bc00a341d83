/*
 * An SdpObserver that only logs: setting the remote description succeeds or fails under the
 * WebRTCStreamer tag with the viewer id, and both create callbacks do nothing.
 */
package app.hub.model

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Logs the outcome of applying [viewerId]'s answer to its peer connection. */
class SetRemoteSdpObserver(private val viewerId: String) : SdpObserver {
    override fun onSetSuccess() {
        Log.d("WebRTCStreamer", "answer applied for $viewerId")
    }

    override fun onSetFailure(error: String?) {
        Log.w("WebRTCStreamer", "setRemoteDescription failed for $viewerId: $error")
    }

    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onCreateFailure(error: String?) {}
}
