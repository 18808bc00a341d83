package org.webrtc

/**
 * STAND-IN for org.webrtc's SDP and ICE value types and callbacks (the native engine can't load on
 * the JVM): SessionDescription, IceCandidate, SdpObserver and MediaConstraints as this project uses them.
 */
class SessionDescription(internal val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints
