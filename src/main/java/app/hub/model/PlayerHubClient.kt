/*
 * Keeps one SignalR connection for a screen and turns hub messages into HubEvents on a shared
 * flow. connect blocks the calling thread while it builds the connection, registers the handlers,
 * starts it and subscribes the screen uuid, and it stops the connection and returns false if
 * either step fails. ReconnectLoop calls connect and then waitWhileConnected in turn. ack sends
 * only while connected, and disconnect cancels reconnectJob, stops the connection and cancels
 * scope.
 */
package app.hub.model

import com.google.gson.Gson
import com.microsoft.signalr.HttpHubConnectionBuilder
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// ── SignalR client ────────────────────────────────────────────────────────────

public class PlayerHubClient(
    private val screenUuid: String,
    private val tokenProvider: () -> String?,
) {
    companion object { internal val gson = Gson() }

    private var connection: HubConnection? = null
    public var reconnectJob: Job? = null
    /**
     * With no replay, events emitted while nobody collects are not kept; the extra slots only let
     * tryEmit succeed while a slow collector catches up.
     */
    internal val events = MutableSharedFlow<HubEvent>(extraBufferCapacity = 64)

    /** Public read-only view — use this from outside the client. */
    public  val eventStream: SharedFlow<HubEvent> = events.asSharedFlow()
    private val scope      = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Suspends while the hub stays connected, checking every 2 s. */
    public suspend fun waitWhileConnected() {
        // Also returns at once when connection is null, so a client that never connected does not
        // block its caller.
        while (connection?.connectionState == HubConnectionState.CONNECTED)
            delay(2_000L)
    }

    public fun connect():Boolean {
        val uuid = screenUuid
        val token = tokenProvider()
        val builder: HttpHubConnectionBuilder = HubConnectionBuilder.create(ApiEndpoints.BASE_URL.trimEnd('/') + "/ws/player")
        // The token is read once per connect and fixed for that connection; a null or blank token
        // connects without one.
        if (!token.isNullOrBlank()) builder.withAccessTokenProvider(Single.just(token))
        val conn = builder.build()
        // Apply timeouts reflectively; missing ones are ignored.
        runCatching {
            mapOf(
                "setServerTimeout"     to 90_000L,
                "setKeepAliveInterval" to 15_000L,
            ).forEach { (name, ms) ->
                conn.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.size == 1 }
                    ?.also { m ->
                        when (m.parameterTypes[0]) {
                            java.lang.Long.TYPE, java.lang.Long::class.java -> m.invoke(conn, ms)
                            Duration::class.java -> m.invoke(conn, Duration.ofMillis(ms))
                            Integer.TYPE, Integer::class.java -> m.invoke(conn, ms.toInt())
                        }
                    }
            }
        }
        conn.on("event", EventHandler(this, 0), Any::class.java)
        conn.on("auth_error", EventHandler(this, 1), Any::class.java)

        // Livecast lifecycle events are forwarded as named HubEvents
        for (evName in arrayOf("livecast_start", "livecast_stop")) {
            conn.on(evName, EventForwarder(0, evName, this), Any::class.java)
        }

        conn.onClosed(HubClosedCallback(this))
        runCatching {
            conn.start().blockingAwait()
            // connection is assigned only after start succeeds, so ack and waitWhileConnected see
            // it only once the hub is up.
            connection = conn
            conn.invoke("SubscribeScreen", uuid).blockingAwait()
            android.util.Log.i("PlayerHubClient", "connected + subscribed screen=$uuid")
        }
            .onFailure  { e ->
                android.util.Log.w("PlayerHubClient", "hub start/subscribe failed: ${e.message}")
                runCatching { conn.stop().blockingAwait() }
                // onFailure is inline, so this return leaves connect itself, and an error from
                // stop is swallowed.
                return false
            }
        return true
    }

    public fun ack(contentId:Long) {
        val conn = connection ?: return
        if (conn.connectionState != HubConnectionState.CONNECTED) return
        runCatching { conn.send("Ack", screenUuid, contentId) }
            .onFailure { android.util.Log.w("PlayerHubClient", "ack($contentId) failed: ${it.message}") }
    }

    public fun disconnect() {
        // Once scope is cancelled at the end it cannot start new coroutines, so a later launch on
        // it would not run.
        reconnectJob?.cancel()
        reconnectJob = null
        runCatching { connection?.stop()?.blockingAwait() }
        connection = null
        scope.cancel()
    }

}
