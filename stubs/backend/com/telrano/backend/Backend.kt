package com.telrano.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telrano.player.BuildConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN for the Telrano backend server (REST under /api/v1 and the SignalR hubs), which can't be
 * had here. It listens on this machine at the server setting (BuildConfig.SERVER_URL), keeps what
 * the player sends so that runs and tests can read it back, and offers /admin/... routes through
 * which a person (or a test) does what the dashboard would do. Each area's routes are in a file of
 * their own beside this one.
 */
class Backend(private val port: Int = URI(BuildConfig.SERVER_URL).port) : Dispatcher() {
    val server = MockWebServer()
    private val routes = CopyOnWriteArrayList<Route>()

    /** Issued auth tokens -> screen uuid. Only these authenticate. */
    val tokens = ConcurrentHashMap<String, String>()

    class Route(val method: String, val path: Regex, val handler: (Call) -> MockResponse)

    /** One request: its match groups, query parameters, body and bearer token. */
    class Call(val request: RecordedRequest, val match: MatchResult) {
        val body: String by lazy { request.body.readUtf8() }
        fun json(): JsonObject = JsonParser.parseString(body).asJsonObject
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun group(i: Int): String = match.groupValues[i]
        val bearer: String? get() = request.getHeader("Authorization")?.removePrefix("Bearer ")
        /** The screen the bearer token was issued to, or null for an unknown token. */
        fun screenFor(backend: Backend): String? = bearer?.let { backend.tokens[it] }
    }

    init {
        deviceLogRoutes()
        playerRoutes()
        hubRoutes()
        releaseRoutes()
        streamingRoutes()
    }

    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        routes += Route(method, Regex(path), handler)
    }

    fun start(): Backend {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    private val stopping = java.util.concurrent.atomic.AtomicBoolean()

    /** Stops the server. MockWebServer calls its dispatcher's shutdown() back while stopping: once is enough. */
    override fun shutdown() {
        if (stopping.compareAndSet(false, true)) server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: return MockResponse().setResponseCode(400)
        for (r in routes) {
            if (r.method != request.method) continue
            val m = r.path.matchEntire(path) ?: continue
            return try {
                r.handler(Call(request, m))
            } catch (e: Exception) {
                MockResponse().setResponseCode(400).setBody(e.toString())
            }
        }
        return MockResponse().setResponseCode(404)
    }

    companion object {
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
        fun json(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
        fun status(code: Int): MockResponse = MockResponse().setResponseCode(code)

        /** Runs the stand-in alone, at the server setting, until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            Backend().start()
            println("backend stand-in listening on ${BuildConfig.SERVER_URL}")
            Thread.currentThread().join()
        }
    }
}
