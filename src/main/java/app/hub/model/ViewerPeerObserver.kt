package app.hub.model

import android.util.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * Peer connection observer for a single viewer.
 *
 * Only [onIceCandidate] and [onIceConnectionChange] carry real logic;
 * the rest are no-ops required by the Observer interface.
 */
class ViewerPeerObserver(
    val streamer: IceServerStore,
    val viewerId: String,
) : PeerConnection.Observer {

    override fun onAddStream(stream: MediaStream?) {}

    /**
     * Nothing is sent while session is null; the candidate is then lost, not queued.
     */
    override fun onIceCandidate(candidate: IceCandidate) {
        // Forward the candidate to the viewer as a JSON string.
        val json = """{"sdpMid":"${candidate.sdpMid}","sdpMLineIndex":${candidate.sdpMLineIndex},"candidate":"${candidate.sdp}"}"""
        streamer.session?.let { session ->
            session.hubClient.invokeHub("SendIceCandidate", viewerId, json)
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
    override fun onRenegotiationNeeded() {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(dataChannel: DataChannel?) {}
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}

    /**
     * The viewer is dropped on FAILED, DISCONNECTED or CLOSED. The hub's disconnect event may
     * remove the same viewer; remove returns null for the second caller, so close runs once.
     */
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        Log.d("WebRTCStreamer", "ICE[$viewerId] $newState")
        if (newState == PeerConnection.IceConnectionState.FAILED
            || newState == PeerConnection.IceConnectionState.DISCONNECTED
            || newState == PeerConnection.IceConnectionState.CLOSED
        ) {
            streamer.peerConnections.remove(viewerId)?.close()
            Log.d("WebRTCStreamer", "Removed viewer $viewerId")
        }
    }

}
