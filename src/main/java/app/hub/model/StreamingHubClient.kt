package app.hub.model

import android.util.Log
import com.google.gson.JsonObject
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.telrano.player.nativeplayer.NativePlayerActivity
import io.reactivex.rxjava3.core.Single
import java.lang.reflect.Type

/**
 * The livecast's signalling: the streaming hub (/ws/streaming), whose events HubEventHandler acts on
 * (viewer connected, answer, ICE candidate, viewer disconnected, stream ended) and through which
 * offers and candidates go to the viewers. streamingReconnectLoop keeps it connected.
 */
class StreamingHubClient(private val tokenProvider: () -> String?) {
    /** One livecast: this hub, the viewers' peer connections and the player showing the screen. */
    class Session(val hubClient: StreamingHubClient, val streamer: IceServerStore, val activity: NativePlayerActivity)

    @Volatile var session: Session? = null
    @Volatile var hubConnection: HubConnection? = null
        private set

    /** Connects and registers the event handlers; false when the hub can't be reached. */
    fun connectHub(): Boolean {
        val builder = HubConnectionBuilder.create(ApiEndpoints.BASE_URL.trimEnd('/') + "/ws/streaming")
        tokenProvider()?.takeIf { it.isNotBlank() }?.let { builder.withAccessTokenProvider(Single.just(it)) }
        val conn = builder.build()
        // The handlers read each payload as a JsonObject.
        EVENTS.forEachIndexed { type, name -> conn.on(name, HubEventHandler(this, type), JsonObject::class.java as Type) }
        return runCatching { conn.start().blockingAwait() }
            .onSuccess { hubConnection = conn; Log.i(TAG, "streaming hub connected") }
            .onFailure { e -> Log.w(TAG, "streaming hub start failed: ${e.message}"); conn.stop() }
            .isSuccess
    }

    /** Sends [name] with [args] to the hub, without waiting; dropped while disconnected. */
    fun invokeHub(name: String, vararg args: Any?) {
        val conn = hubConnection ?: return
        runCatching { conn.send(name, *args) }.onFailure { Log.w(TAG, "$name failed: ${it.message}") }
    }

    fun disconnect() {
        hubConnection?.stop()
        hubConnection = null
    }

    companion object {
        private const val TAG = "StreamingHubClient"
        /** Hub methods the player handles, indexed by HubEventHandler type. */
        val EVENTS = arrayOf("OnViewerConnected", "OnAnswer", "OnIceCandidate", "OnViewerDisconnected", "OnStreamEnded")
    }
}
