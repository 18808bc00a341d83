/*
 * Tests the WebView-based PlayerActivity: its client and JavaScript bridge, loading the bundled
 * player when the remote one is unreachable, replacing a WebView whose renderer died, serving
 * cached media with byte ranges, and the bridge's brightness and restart calls. The bridge is read
 * back from the WebView's registered interfaces. Waits poll the main looper against the wall clock
 * for up to 20 s, because downloads advance only in real time.
 */
package com.telrano.player.ui

import android.net.Uri
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.bridge.BridgeInterface
import app.bridge.BrightnessCdnTask
import app.bridge.PlayerWebViewClient
import com.telrano.player.service.WatchdogService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
    /**
     * A getter, so it always reads the interface from the current WebView, even after a renderer
     * swap.
     */
    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("AndroidBridge") as BridgeInterface

    private fun idleUntil(done: () -> Boolean) {
        // Wall-clock deadline, not device time, since a download on another thread does not move
        // with the looper.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun startsWithBridgeAndClientAndFallsBackWhenCdnUnreachable() {
        assertTrue(activity.webView.webViewClient is PlayerWebViewClient)
        assertEquals(activity, bridge.activity)
        assertEquals(WatchdogService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        val fallback = "file:///android_asset/player-dist/index.html"
        idleUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        assertEquals(fallback, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.assets.open("player-dist/index.html").reader().readText().contains("AndroidBridge"))
        // A redirect counts as reachable.
        BrightnessCdnTask(301, BrightnessCdnTask.KIND_LOAD_CDN_WITH_FALLBACK, activity).run()
        assertEquals("https://play.signage.example", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun rendererGoneSwapsInANewWebViewThatLoadsThePlayerAgain() {
        val gone = activity.webView
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true reports the renderer loss as handled, which keeps the app process alive.
        assertTrue(gone.webViewClient.onRenderProcessGone(gone, detail))
        assertNotSame(gone, activity.webView)
        idleUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        assertEquals("file:///android_asset/player-dist/index.html", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun mediaResponseServesWholeFileAndRanges() {
        val file = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1000)) }
        // The extension is matched regardless of case: "MP4" still gives video/mp4.
        val whole = PlayerActivity.buildMediaResponse(activity, file, "MP4", null)
        assertEquals(200, whole.statusCode)
        assertEquals("video/mp4", whole.mimeType)
        assertEquals("1000", whole.responseHeaders["Content-Length"])
        assertEquals(1000, whole.data.readBytes().size)
        // "bytes=100-" is open-ended: bytes 100 through 999 of 1000, so 900 are sent with status
        // 206.
        val tail = PlayerActivity.buildMediaResponse(activity, file, "mp4", mapOf("range" to "bytes=100-"))
        assertEquals(206, tail.statusCode)
        assertEquals("bytes 100-999/1000", tail.responseHeaders["Content-Range"])
        assertEquals("900", tail.responseHeaders["Content-Length"])
        assertEquals(900, tail.data.readBytes().size)
        // The header name matches in either case, "range" or "Range"; 0-499 inclusive gives 500
        // bytes, and an unknown extension gives application/octet-stream.
        val head = PlayerActivity.buildMediaResponse(activity, file, "bin", mapOf("Range" to "bytes=0-499"))
        assertEquals("application/octet-stream", head.mimeType)
        assertEquals(500, head.data.readBytes().size)
    }

    @Test
    fun prefetchedContentIsServedFromTheCache() {
        val bytes = "clip bytes".toByteArray()
        // Cache entries are keyed by the hex SHA-256 of the content, so it is computed from the
        // same bytes the server returns.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val cdn = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(bytes))); start() }
        bridge.prefetchContent(sha, cdn.url("/media/clip").toString(), "video/mp4")
        idleUntil { activity.contentCache.value.hasEntry(sha) }
        cdn.shutdown()
        val client = activity.webView.webViewClient
        val view: WebView = activity.webView
        // The URL ends in <sha>.mp4; the client finds the cached file from that name and honours
        // the range: from byte 5 of "clip bytes" leaves "bytes".
        val answer = client.shouldInterceptRequest(view, request("https://media.example/c/$sha.mp4", mapOf("Range" to "bytes=5-")))!!
        assertEquals(206, answer.statusCode)
        assertEquals("bytes", String(answer.data.readBytes()))
        // A hash with no cache entry is not intercepted; returning null leaves the request to the
        // WebView.
        assertNull(client.shouldInterceptRequest(view, request("https://media.example/c/${"0".repeat(64)}.mp4")))
    }

    @Test
    fun setBrightnessCapsAtFullBrightness() {
        // Values are percent: anything above 100 is capped at 1.0, and 40 gives 0.4.
        bridge.setBrightness(150)
        // The bridge applies the change on the main thread, so the looper must run before the
        // window is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1f, activity.window.attributes.screenBrightness)
        bridge.setBrightness(40)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.4f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun restartAppRelaunchesAndFinishes() {
        bridge.restartApp()
        shadowOf(Looper.getMainLooper()).idle()
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals("com.telrano.player.nativeplayer.NativePlayerActivity", relaunch.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
