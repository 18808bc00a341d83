/*
 * Dispatches one SignalR hub event to the streaming session: the constructor's type picks the
 * branch, and each branch reads string fields from a Gson JsonObject payload and acts on
 * hubClient.session's streamer. Viewer connect adds a viewer stream, answers and ICE candidates go
 * to that viewer's entry in peerConnections, and disconnect removes and closes the entry. A branch
 * does nothing when session is null or a field or connection it needs is missing.
 */
package app.hub.model

import android.util.Log
import app.network.ApiUrls
import com.microsoft.signalr.Action1

/**
 * Handles the streaming hub's SignalR events; [type] selects the event:
 * 0 viewer connected, 1 answer, 2 ICE candidate, 3 viewer disconnected,
 * anything else stream ended.
 */
class HubEventHandler(
    val hubClient: StreamingHubClient,
    val type: Int,
) : Action1<Any?> {
    override fun invoke(payload: Any?) {
        // A null or non-object payload makes this cast throw before any branch runs.
        val obj = payload as com.google.gson.JsonObject
        when (type) {
            0 -> { // viewer connected
                val viewerId = obj.get("viewerId")?.asString ?: return
                Log.d("StreamingHubClient", "OnViewerConnected: $viewerId")
                hubClient.session?.let { session ->
                    Log.d("NativePlayer", "viewer connected: $viewerId")
                    session.streamer.addViewerStream(viewerId)
                }
            }
            1 -> { // answer
                val viewerId = obj.get("viewerId")?.asString ?: return
                val sdp = obj.get("sdp")?.asString ?: return
                Log.d("StreamingHubClient", "OnAnswer from $viewerId")
                hubClient.session?.let { session ->
                    val pc = session.streamer.peerConnections[viewerId] ?: return
                    val answer = org.webrtc.SessionDescription(
                        org.webrtc.SessionDescription.Type.ANSWER, sdp
                    )
                    pc.setRemoteDescription(SetRemoteSdpObserver(viewerId), answer)
                }
            }
            2 -> { // ICE candidate
                val viewerId   = obj.get("viewerId")?.asString ?: return
                val candidate  = obj.get("candidate")?.asString ?: return
                hubClient.session?.let { session ->
                    val pc = session.streamer.peerConnections[viewerId] ?: return
                    try {
                        // The candidate arrives as JSON text with sdpMid, sdpMLineIndex and
                        // candidate keys, the shape ViewerPeerObserver sends; a malformed one is
                        // logged, not thrown.
                        val json = org.json.JSONObject(candidate)
                        val ice = org.webrtc.IceCandidate(
                            json.getString("sdpMid"),
                            json.getInt("sdpMLineIndex"),
                            json.getString("candidate"),
                        )
                        pc.addIceCandidate(ice)
                    } catch (e: Exception) {
                        ApiUrls.logWarning("addIceCandidate parse error: ", e.message, "WebRTCStreamer")
                    }
                }
            }
            3 -> { // viewer disconnected
                val viewerId = obj.get("viewerId")?.asString ?: return
                Log.d("StreamingHubClient", "OnViewerDisconnected: $viewerId")
                hubClient.session?.let { session ->
                    session.streamer.peerConnections.remove(viewerId)?.close()
                    Log.d("WebRTCStreamer", "Removed viewer $viewerId")
                }
            }
            else -> { // stream ended
                // Reached for any type outside 0 to 3, such as 4 or -1.
                Log.i("StreamingHubClient", "OnStreamEnded received")
                hubClient.session?.let { session ->
                    session.activity.stopLivecast()
                }
            }
        }
    }

}
