// Part of the STAND-IN for the Telrano backend server (see Backend.kt).
package com.telrano.backend

import com.google.gson.JsonArray
import com.google.gson.JsonParser

/** The ICE servers handed to players (the backend's STUN/TURN settings); a person replaces them. */
class IceConfig(@Volatile var servers: JsonArray = JsonParser.parseString("""[{"urls":"stun:127.0.0.1:3478"}]""").asJsonArray)

val Backend.iceConfig: IceConfig by lazyState { IceConfig() }

/**
 * Livecast: /api/v1/streaming/ice-config serves the ICE servers; PUT /admin/streaming/ice-config
 * (a JSON array of {urls, username, credential}) replaces them; GET /admin/streaming shows them and
 * how many players are on the streaming hub. The streaming hub itself and the
 * viewer's side of it are HubRoutes' /ws/streaming and /admin/hub/streaming/....
 */
internal fun Backend.streamingRoutes() {
    route("GET", "/api/v1/streaming/ice-config") { Backend.json(mapOf("iceServers" to iceConfig.servers)) }
    route("GET", "/admin/streaming") {
        Backend.json(mapOf("ice_servers" to iceConfig.servers, "players_connected" to openSessions("streaming").size))
    }
    route("PUT", "/admin/streaming/ice-config") { call ->
        iceConfig.servers = JsonParser.parseString(call.body).asJsonArray
        Backend.status(204)
    }
}
