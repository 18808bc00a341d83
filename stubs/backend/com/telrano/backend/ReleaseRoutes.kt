// Part of the STAND-IN for the Telrano backend server (see Backend.kt).
package com.telrano.backend

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.util.concurrent.CopyOnWriteArrayList

/** A published release: the APK bytes and the sha256 the server states for them. */
class Release(val versionCode: Int, val platform: String, val channel: String, val apk: ByteArray, val sha256: String)

/** Published releases; the APK of releases[i] is served at /api/v1/devices/releases/i/apk. */
val Backend.releases: MutableList<Release> by lazyState { CopyOnWriteArrayList() }

/**
 * GET /api/v1/devices/releases/latest?platform=&current=&channel=: the newest release of that platform
 * and channel above `current` as {"release": {versionCode, apkUrl, sha256}}, else 204.
 * POST /admin/releases?versionCode=N[&platform=ANDROID_FIRETV&channel=STABLE&sha256=hex] with the APK
 * as body publishes one (sha256 defaults to the body's own); GET /admin/releases lists them.
 */
internal fun Backend.releaseRoutes() {
    route("GET", "/api/v1/devices/releases/latest") { call ->
        val current = call.query("current")?.toInt() ?: 0
        val release = releases.filter {
            it.platform == call.query("platform") && it.channel == (call.query("channel") ?: "STABLE") && it.versionCode > current
        }.maxByOrNull { it.versionCode } ?: return@route Backend.status(204)
        // On the host and port the player asked.
        val apkUrl = "http://${call.request.getHeader("Host")}/api/v1/devices/releases/${releases.indexOf(release)}/apk"
        Backend.json(mapOf("release" to mapOf("versionCode" to release.versionCode, "apkUrl" to apkUrl, "sha256" to release.sha256)))
    }
    route("GET", "/api/v1/devices/releases/(\\d+)/apk") { call ->
        val release = releases.getOrNull(call.group(1).toInt()) ?: return@route Backend.status(404)
        MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(release.apk))
    }
    route("POST", "/admin/releases") { call ->
        val apk = call.request.body.readByteArray()
        val release = Release(call.query("versionCode")!!.toInt(), call.query("platform") ?: "ANDROID_FIRETV",
            call.query("channel") ?: "STABLE", apk, call.query("sha256") ?: sha256(apk))
        releases += release
        Backend.json(mapOf("versionCode" to release.versionCode, "sha256" to release.sha256, "bytes" to apk.size))
    }
    route("GET", "/admin/releases") {
        Backend.json(releases.map { mapOf("versionCode" to it.versionCode, "platform" to it.platform, "channel" to it.channel, "sha256" to it.sha256) })
    }
}
