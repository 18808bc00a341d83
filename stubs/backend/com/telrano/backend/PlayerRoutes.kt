// Part of the STAND-IN for the Telrano backend server (see Backend.kt).
package com.telrano.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** A pairing code the player asked for; paired to a screen when the dashboard (a person) says so. */
class PairingCode(val code: String, val fingerprint: String, val expiresAt: Instant, @Volatile var screen: Screen? = null)

/** A paired screen: its token (rotated on request) and its playlist. */
class Screen(val uuid: String, @Volatile var token: String) {
    @Volatile var items: List<Map<String, Any>> = emptyList()
    @Volatile var rotateToken = false
    @Volatile var updateAvailable = false
    @Volatile var seq = 0L
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val capabilities = CopyOnWriteArrayList<JsonObject>()
    /** Command id -> the status the player acknowledged it with. */
    val commandAcks = ConcurrentHashMap<String, String>()
    val hash: String get() = sha256(Backend.gson.toJson(items).toByteArray())
}

val Backend.pairingCodes: MutableMap<String, PairingCode> by lazyState { ConcurrentHashMap() }
val Backend.screens: MutableMap<String, Screen> by lazyState { ConcurrentHashMap() }
/** Media files served under /media/{name}. */
val Backend.media: MutableMap<String, ByteArray> by lazyState { ConcurrentHashMap() }

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** A solid-colour PNG, so that each playlist image is told apart on screen. */
private fun png(color: Color): ByteArray {
    val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { this.color = color; fillRect(0, 0, 320, 180); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Adds [bytes] as /media/[name] and returns a playlist item for it. */
fun Backend.mediaItem(name: String, type: String, bytes: ByteArray, durationS: Double): Map<String, Any> {
    media[name] = bytes
    return mapOf(
        "library_item_id" to name.substringBefore('.'), "type" to type, "cdn_url" to "/media/$name",
        "sha256" to sha256(bytes), "duration_s" to durationS, "fit_mode" to "fit",
    )
}

/** The playlist a newly paired screen gets: three images and a video. */
fun Backend.defaultPlaylist(): List<Map<String, Any>> = listOf(
    mediaItem("red.png", "image", png(Color.RED), 5.0),
    mediaItem("green.png", "image", png(Color.GREEN), 5.0),
    mediaItem("blue.png", "image", png(Color.BLUE), 5.0),
    // Not a decodable video: the player caches it and skips it when playback fails.
    mediaItem("clip.mp4", "video", "stand-in video bytes".toByteArray(), 5.0),
)

/** Pairs [code] to a new screen, as the dashboard does; null for an unknown or expired code. */
fun Backend.pair(code: String): Screen? {
    val entry = pairingCodes[code]?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: return null
    return entry.screen ?: Screen(UUID.randomUUID().toString(), UUID.randomUUID().toString()).also {
        it.items = defaultPlaylist()
        screens[it.uuid] = it
        tokens[it.token] = it.uuid
        entry.screen = it
    }
}

/** Keeps the paired screens (uuid, token, whether it is still valid, playlist) in [file], so that a restarted stand-in knows them. */
fun Backend.saveScreens(file: File) {
    file.writeText(Backend.gson.toJson(screens.values.map { mapOf("uuid" to it.uuid, "token" to it.token, "valid" to (tokens[it.token] == it.uuid), "items" to it.items) }))
}

fun Backend.loadScreens(file: File) {
    if (!file.exists()) return
    defaultPlaylist() // serves the media the saved playlists name
    for (saved in JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject }) {
        val screen = Screen(saved.get("uuid").asString, saved.get("token").asString)
        @Suppress("UNCHECKED_CAST")
        screen.items = Backend.gson.fromJson(saved.get("items"), List::class.java) as List<Map<String, Any>>
        screens[screen.uuid] = screen
        if (saved.get("valid").asBoolean) tokens[screen.token] = screen.uuid
    }
}

/** Sends [command] to [screen]'s player hub sessions; returns its command id. */
fun Backend.sendCommand(screen: Screen, command: String): String {
    val id = UUID.randomUUID().toString().take(8)
    val event = Backend.gson.toJsonTree(mapOf("type" to command, "payload" to mapOf("command_id" to id), "seq" to ++screen.seq))
    openSessions("player", screen.uuid).forEach { it.send("event", event) }
    return id
}

/** Pairing, authentication, playlist and media, heartbeat, hashes and capability reports. */
internal fun Backend.playerRoutes() {
    route("POST", "/api/v1/devices/pairing/request") { call ->
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val expires = Instant.now().plusSeconds(600).truncatedTo(ChronoUnit.MILLIS)
        pairingCodes[code] = PairingCode(code, call.json().get("device_fingerprint").asString, expires)
        Backend.json(mapOf("pairing_code" to code, "expires_at" to expires.toString(), "qr_jwt" to "telrano-pair:$code"))
    }
    route("GET", "/api/v1/devices/pairing/status/(\\w+)") { call ->
        val entry = pairingCodes[call.group(1)] ?: return@route Backend.status(404)
        val screen = entry.screen ?: return@route Backend.json(mapOf("paired" to false))
        Backend.json(mapOf("paired" to true, "screen_uuid" to screen.uuid, "auth_token" to screen.token, "screen_mode" to "cms"))
    }
    route("POST", "/api/v1/devices/auth") { call ->
        val body = call.json()
        val valid = tokens[body.get("auth_token").asString] == body.get("screen_uuid").asString
        Backend.json(if (valid) mapOf("valid" to true, "screen_mode" to "cms") else mapOf("valid" to false, "reason" to "unknown token"))
    }
    route("GET", "/api/v1/screens/([\\w-]+)/playlist") { call ->
        val screen = screens[call.group(1)]?.takeIf { call.screenFor(this) == it.uuid } ?: return@route Backend.status(401)
        Backend.json(mapOf("hash" to screen.hash, "items" to screen.items))
    }
    route("GET", "/api/v1/screens/([\\w-]+)/hashes") { call ->
        val screen = screens[call.group(1)]?.takeIf { call.screenFor(this) == it.uuid } ?: return@route Backend.status(401)
        Backend.json(mapOf("playlist_hash" to screen.hash))
    }
    route("POST", "/api/v1/screens/([\\w-]+)/capabilities") { call ->
        val screen = screens[call.group(1)]?.takeIf { call.screenFor(this) == it.uuid } ?: return@route Backend.status(401)
        screen.capabilities += call.json()
        Backend.status(204)
    }
    route("POST", "/api/v1/screens/([\\w-]+)/commands/([\\w-]+)/ack") { call ->
        val screen = screens[call.group(1)]?.takeIf { call.screenFor(this) == it.uuid } ?: return@route Backend.status(401)
        screen.commandAcks[call.group(2)] = call.json().get("status").asString
        Backend.status(204)
    }
    route("POST", "/api/v1/devices/heartbeat") { call ->
        val screen = screens[call.screenFor(this) ?: return@route Backend.status(401)]!!
        screen.heartbeats += call.json()
        val reply = mutableMapOf<String, Any>("ack" to true, "server_ts" to Instant.now().toString(), "update_available" to screen.updateAvailable)
        if (screen.rotateToken) {
            screen.rotateToken = false
            tokens.remove(screen.token)
            screen.token = UUID.randomUUID().toString()
            tokens[screen.token] = screen.uuid
            reply["token_refreshed"] = true
            reply["new_token"] = screen.token
        }
        Backend.json(reply)
    }
    route("GET", "/media/([\\w.-]+)") { call ->
        val bytes = media[call.group(1)] ?: return@route Backend.status(404)
        Backend.status(200).setBody(okio.Buffer().write(bytes))
    }

    // What the dashboard does, for a person driving the stand-in.
    route("POST", "/admin/pair/(\\w+)") { call ->
        val screen = pair(call.group(1)) ?: return@route Backend.status(404)
        Backend.json(mapOf("screen_uuid" to screen.uuid))
    }
    // A remote command through the player hub: an "event" {type: command, payload: {command_id}, seq}.
    route("POST", "/admin/screens/([\\w-]+)/command/(\\w+)") { call ->
        val screen = screens[call.group(1)] ?: return@route Backend.status(404)
        val id = sendCommand(screen, call.group(2))
        Backend.json(mapOf("command_id" to id, "ack_url" to "/admin/screens/${screen.uuid}/acks"))
    }
    route("GET", "/admin/screens/([\\w-]+)/acks") { call ->
        Backend.json(screens[call.group(1)]?.commandAcks ?: return@route Backend.status(404))
    }
    route("GET", "/admin/screens") {
        Backend.json(screens.values.map {
            mapOf("screen_uuid" to it.uuid, "playlist_hash" to it.hash, "items" to it.items.size,
                "heartbeats" to it.heartbeats.size, "last_heartbeat" to it.heartbeats.lastOrNull(), "capabilities" to it.capabilities.lastOrNull())
        })
    }
    route("POST", "/admin/screens/([\\w-]+)/(revoke|rotate-token|drop-item|publish-update)") { call ->
        val screen = screens[call.group(1)] ?: return@route Backend.status(404)
        when (call.group(2)) {
            "revoke" -> tokens.remove(screen.token)
            "rotate-token" -> screen.rotateToken = true
            "drop-item" -> screen.items = screen.items.drop(1)
            else -> screen.updateAvailable = true
        }
        Backend.status(204)
    }
}
