package org.webrtc

/**
 * STAND-IN for org.webrtc's stream, sender, receiver and data-channel handles (the native engine
 * can't load on the JVM); they appear in PeerConnection.Observer and addTrack only.
 */
class MediaStream

class DataChannel

class RtpReceiver

class RtpSender internal constructor(private val track: MediaStreamTrack, internal val streamIds: List<String>) {
    internal fun track() = track
}
