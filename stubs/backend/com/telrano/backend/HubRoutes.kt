// Part of the STAND-IN for the Telrano backend server (see Backend.kt).
package com.telrano.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

private const val RS = '\u001e'

/** One SignalR connection to a hub ("player" or "streaming"): JSON protocol over a WebSocket. */
class HubSession(val hub: String, val token: String?) : WebSocketListener() {
    @Volatile var socket: WebSocket? = null
    @Volatile var screen: String? = null
    @Volatile var handshaken = false
    /** What the client invoked or sent: {target, arguments}, in order. */
    val received = CopyOnWriteArrayList<JsonObject>()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        for (frame in text.split(RS).filter { it.isNotBlank() }) {
            val msg = JsonParser.parseString(frame).asJsonObject
            if (!handshaken) {
                handshaken = true
                webSocket.send("{}$RS")
                continue
            }
            when (msg.get("type")?.asInt) {
                1 -> {
                    received += msg
                    if (msg.get("target").asString == "SubscribeScreen") screen = msg.getAsJsonArray("arguments")[0].asString
                    msg.get("invocationId")?.let { webSocket.send("""{"type":3,"invocationId":${it}}$RS""") }
                }
                // Each client keep-alive ping is answered, so the client hears from the server in time.
                6 -> webSocket.send("""{"type":6}$RS""")
                7 -> webSocket.close(1000, null)
            }
        }
    }

    /** The Java client sends its JSON frames as binary messages. */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        socket = null
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        socket = null
    }

    /** Invokes [target] on the client with [arguments]. */
    fun send(target: String, vararg arguments: JsonElement): Boolean {
        val msg = JsonObject().apply {
            addProperty("type", 1)
            addProperty("target", target)
            add("arguments", JsonArray().also { a -> arguments.forEach { a.add(it) } })
        }
        return socket?.send("$msg$RS") == true
    }
}

val Backend.hubSessions: MutableList<HubSession> by lazyState { CopyOnWriteArrayList() }

/** The open sessions of [hub] (for the player hub: subscribed to [screen] when given). */
fun Backend.openSessions(hub: String, screen: String? = null) =
    hubSessions.filter { it.hub == hub && it.socket != null && (screen == null || it.screen == screen) }

/** Drops every connection to [hub], as a server restart would. */
fun Backend.dropHub(hub: String) = openSessions(hub).forEach {
    it.socket?.close(1012, "restarting")
    it.socket = null
}

/**
 * The SignalR hubs /ws/player (issued tokens only) and /ws/streaming: negotiate, WebSocket with
 * handshake, invocations (answered with completions) and pings.
 */
internal fun Backend.hubRoutes() {
    for (hub in listOf("player", "streaming")) {
        route("POST", "/ws/$hub/negotiate") { call ->
            if (hub == "player" && call.screenFor(this) == null) return@route Backend.status(401)
            val id = UUID.randomUUID().toString()
            Backend.json(mapOf(
                "negotiateVersion" to 1, "connectionId" to id, "connectionToken" to id,
                "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary"))),
            ))
        }
        route("GET", "/ws/$hub") { call ->
            val session = HubSession(hub, call.bearer)
            hubSessions += session
            MockResponse().withWebSocketUpgrade(session)
        }
        // For a person: invoke a client method with one JSON argument (the request body) on every open session.
        route("POST", "/admin/hub/$hub/send/(\\w+)") { call ->
            val arg = JsonParser.parseString(call.body.ifBlank { "null" })
            Backend.json(mapOf("sent" to openSessions(hub).count { it.send(call.group(1), arg) }))
        }
        route("POST", "/admin/hub/$hub/drop") { dropHub(hub); Backend.status(204) }
        route("GET", "/admin/hub/$hub/received") { Backend.json(hubSessions.filter { it.hub == hub }.flatMap { it.received }) }
    }
}
