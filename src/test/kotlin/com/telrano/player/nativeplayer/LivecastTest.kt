/*
 * Drives the screen-sharing flow end to end against a backend started for each test. The player
 * hub sends livecast_start and the test answers the capture-consent request. With consent, the
 * player starts a foreground service and connects a second, streaming hub. Dashboard viewers are
 * played by messages sent on the streaming sessions. What the player sends back is read from those
 * sessions' received messages and from the WebRTCStreamer log tag.
 */
package com.telrano.player.nativeplayer

import android.app.Activity
import android.content.Intent
import android.view.View
import app.hub.model.IceServerStore
import app.playlist.IceConfigFetcher
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.signalr.HubConnectionState
import com.telrano.backend.hubSessions
import com.telrano.backend.iceConfig
import com.telrano.backend.openSessions
import com.telrano.backend.screens
import com.telrano.player.realtime.LivecastForegroundService
import com.telrano.player.pairedActivity
import com.telrano.player.startBackend
import com.telrano.player.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LivecastTest {
    private val backend = startBackend()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * lazy lets stop() tell whether a player was built and destroy it only then, so the ICE-config
     * case, which never touches it, creates no activity.
     */
    private val player = lazy { Robolectric.buildActivity(NativePlayerActivity::class.java).setup() }

    @After
    fun stop() {
        if (player.isInitialized()) player.value.destroy()
        backend.shutdown()
    }

    /** livecast_start through the player hub, then the screen-capture consent answered with [result] as a person would. */
    private fun livecast(result: Int = Activity.RESULT_OK): NativePlayerActivity {
        // pairedActivity waits for the pairing code, pairs, and waits for playback, so the player
        // holds credentials before a hub session is expected.
        val activity = backend.pairedActivity(player.value)
        val screen = backend.screens.values.single().uuid
        waitUntil { backend.openSessions("player", screen).isNotEmpty() }
        backend.openSessions("player", screen).forEach { it.send("livecast_start", JsonObject()) }
        // "pending" means the player has asked for consent and shows its overlay while it waits
        // for the answer.
        waitUntil { activity.livecastPermission == "pending" }
        assertEquals(View.VISIBLE, activity.livecastPermissionOverlay.visibility)
        // The consent request is the activity started for a result; returning that same intent
        // with the chosen result code is what a person's answer to the system dialog delivers.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, result, Intent())
        return activity
    }

    /** Waits until the player's streaming hub is up (its handshake done). */
    private fun NativePlayerActivity.streaming() = apply {
        waitUntil { livecast?.hubClient?.hubConnection?.connectionState == HubConnectionState.CONNECTED }
    }

    /** Acts as a dashboard viewer: invokes [target] on the player with {viewerId, ...}. */
    private fun viewer(target: String, id: String, vararg fields: Pair<String, String>) =
        backend.openSessions("streaming").forEach { s ->
            s.send(target, JsonObject().apply { addProperty("viewerId", id); fields.forEach { addProperty(it.first, it.second) } })
        }

    /**
     * Collects the argument arrays of every message the player sent to the streaming hub with the
     * given target, session by session in arrival order; for SendOffer the arguments are
     * [viewerId, sdp].
     */
    private fun sent(target: String) = backend.hubSessions.filter { it.hub == "streaming" }
        .flatMap { it.received }.filter { it.get("target").asString == target }.map { it.getAsJsonArray("arguments") }

    /** What the app's peer and answer observers logged. */
    private fun logged() = ShadowLog.getLogsForTag("WebRTCStreamer").map { it.msg }

    @Test
    fun grantedConsentStartsTheServiceAndConnectsTheStreamingHub() {
        val activity = livecast().streaming()
        assertEquals(1, backend.openSessions("streaming").size)
        assertEquals("granted", activity.livecastPermission)
        assertEquals(View.GONE, activity.livecastPermissionOverlay.visibility)
        val started = shadowOf(app).nextStartedService
        assertEquals(LivecastForegroundService::class.java.name, started.component!!.className)
        // Run as the system would: it goes foreground on the livecast channel.
        val service = Robolectric.buildService(LivecastForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("livecast_capture", shadowOf(service).lastForegroundNotification.channelId)
    }

    @Test
    fun refusedConsentIsReportedAndNothingStarts() {
        val activity = livecast(Activity.RESULT_CANCELED)
        assertEquals("denied", activity.livecastPermission)
        assertEquals(View.GONE, activity.livecastPermissionOverlay.visibility)
        // No livecast object means neither a streamer nor a streaming hub connection was created.
        assertNull(activity.livecast)
        assertNull(shadowOf(app).nextStartedService)
        val screen = backend.screens.values.single()
        // The refusal reaches the backend only through heartbeats, so the check waits until the
        // latest one carries livecast_permission "denied".
        waitUntil(40) { screen.heartbeats.last().get("livecast_permission").asString == "denied" }
    }

    @Test
    fun viewersGetOffersTheirAnswersAndCandidatesAndCloseAlone() {
        val store = livecast().streaming().livecast!!.streamer
        viewer("OnViewerConnected", "v1")
        viewer("OnViewerConnected", "v2")
        waitUntil { sent("SendOffer").size == 2 && sent("SendIceCandidate").size == 2 }
        val offer = sent("SendOffer").single { it[0].asString == "v1" }[1].asString
        // The offer must contain a video section and an msid line with stream id "livecast" and
        // track id "screen".
        assertTrue(offer, offer.contains("m=video") && offer.contains("a=msid:livecast screen"))
        assertEquals(setOf("v1", "v2"), sent("SendIceCandidate").map { it[0].asString }.toSet())

        // Kept so that, after v1 is removed, the check can prove v2 still has this very connection
        // object and not a replacement.
        val v2 = store.peerConnections["v2"]!!
        // A minimal receive-only video answer followed by one host candidate, which must be enough
        // for v1's ICE state to reach CONNECTED.
        viewer("OnAnswer", "v1", "sdp" to "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=recvonly\r\n")
        viewer("OnIceCandidate", "v1", "candidate" to """{"sdpMid":"0","sdpMLineIndex":0,"candidate":"candidate:2 1 udp 1 127.0.0.2 5000 typ host"}""")
        waitUntil { "ICE[v1] CONNECTED" in logged() }
        assertTrue("answer applied for v1" in logged())
        assertFalse(logged().any { "v2" in it })

        viewer("OnViewerDisconnected", "v1")
        waitUntil { "Removed viewer v1" in logged() }
        assertSame(v2, store.peerConnections.values.single())
        // Even a bare "v=0" answer is applied to the viewer that remains, which shows answers are
        // still routed by viewerId after v1 left.
        viewer("OnAnswer", "v2", "sdp" to "v=0\r\n")
        waitUntil { "answer applied for v2" in logged() }
    }

    @Test
    fun streamEndedStopsEverything() {
        val activity = livecast().streaming()
        viewer("OnViewerConnected", "v1")
        waitUntil { sent("SendOffer").isNotEmpty() }
        val store = activity.livecast!!.streamer
        // OnStreamEnded arrives on the streaming hub, not the player hub, and must end the
        // livecast, close every peer, drop the hub connection and stop the foreground service.
        backend.openSessions("streaming").forEach { it.send("OnStreamEnded", JsonObject()) }
        waitUntil { activity.livecast == null && backend.openSessions("streaming").isEmpty() }
        assertTrue(store.peerConnections.isEmpty())
        assertEquals(LivecastForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(View.GONE, activity.livecastPermissionOverlay.visibility)
    }

    @Test
    fun iceConfigKeepsThePreviousServersWhenEveryEntryIsDropped() {
        val store = IceServerStore(app, Intent())
        backend.iceConfig.servers = JsonParser.parseString("""[{"urls":["turn:127.0.0.1:3478"],"username":"u","credential":"p"}]""").asJsonArray
        runBlocking { IceConfigFetcher(store).run() }
        val servers = store.servers
        assertEquals(1, servers.size)
        // Neither entry is usable (urls is not a list, or the list is empty), so the fetch yields
        // no servers and the store must keep the same list object, as assertSame checks, not
        // merely an equal one.
        backend.iceConfig.servers = JsonParser.parseString("""[{"urls":42},{"urls":[]}]""").asJsonArray
        runBlocking { IceConfigFetcher(store).run() }
        assertSame(servers, store.servers)
    }
}
