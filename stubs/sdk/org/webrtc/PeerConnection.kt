package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN for libwebrtc's PeerConnection (org.webrtc's engine is native Android code that can't load
 * on the JVM), with only the members this project calls. It negotiates in plain text: the offer's
 * SDP names the tracks added, setting it as the local description "gathers" one host candidate,
 * setRemoteDescription takes the answer, addIceCandidate keeps the remote candidates, and with an
 * answer and a candidate it reports the ICE connection CONNECTED to the observer. Its state is
 * private: the observer is how it reports. No media flows.
 */
class PeerConnection internal constructor(rtcConfig: RTCConfiguration, private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    class IceServer private constructor(private val urls: List<String>, private val username: String, private val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(private val iceServers: List<IceServer>)

    private val senders = CopyOnWriteArrayList<RtpSender>()
    @Volatile private var signaling = SignalingState.STABLE
    @Volatile private var ice = IceConnectionState.NEW
    @Volatile private var localDescription: SessionDescription? = null
    @Volatile private var remoteDescription: SessionDescription? = null
    private val remoteCandidates = CopyOnWriteArrayList<IceCandidate>()

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(track, streamIds).also { senders += it }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val sdp = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        senders.forEachIndexed { mid, s ->
            sdp.append("m=${s.track().kind()} 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=sendonly\r\n")
            sdp.append("a=msid:${s.streamIds.firstOrNull() ?: "-"} ${s.track().id()}\r\na=rtpmap:96 VP8/90000\r\n")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (signaling == SignalingState.CLOSED) return observer.onSetFailure("closed")
        localDescription = sdp
        signaling = SignalingState.HAVE_LOCAL_OFFER
        this.observer.onSignalingChange(signaling)
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${9000 + senders.size} typ host"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (signaling != SignalingState.HAVE_LOCAL_OFFER || sdp.type != SessionDescription.Type.ANSWER) {
            return observer.onSetFailure("answer expected in state $signaling, got ${sdp.type}")
        }
        remoteDescription = sdp
        signaling = SignalingState.STABLE
        this.observer.onSignalingChange(signaling)
        observer.onSetSuccess()
        checkConnected()
    }

    /** False (as libwebrtc's) before the remote description is set or after close. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null || signaling == SignalingState.CLOSED) return false
        remoteCandidates += candidate
        checkConnected()
        return true
    }

    private fun checkConnected() {
        if (ice == IceConnectionState.NEW && remoteDescription != null && remoteCandidates.isNotEmpty()) {
            ice = IceConnectionState.CONNECTED
            observer.onIceConnectionChange(ice)
        }
    }

    /** Closes without calling the observer, as libwebrtc's close does. */
    fun close() {
        signaling = SignalingState.CLOSED
        ice = IceConnectionState.CLOSED
    }
}
