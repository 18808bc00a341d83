/*
 * Exercises the native player activity against a backend started for each test: pairing and first
 * playback, playlist and token updates through heartbeats, booting from cache with the server
 * down, capability reporting, verified media downloads, and how the playlist engine handles broken
 * items, late fetches and paused videos. Most cases pair first, then change the backend's screen
 * record and wait in device time for the player to catch up. The backend is nullable so a test can
 * shut it down and start a new one.
 */
package com.telrano.player.nativeplayer

import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import app.cache.ContentCache
import app.cache.PlaylistMetadataCache
import app.media.MediaDownloader
import app.playlist.CapabilitiesReporter
import app.playlist.CredentialStore
import app.playlist.StoredCredentials
import com.telrano.backend.Backend
import com.telrano.backend.defaultPlaylist
import com.telrano.backend.screens
import com.telrano.player.nativeplayer.api.PlaylistItem
import com.telrano.player.nativeplayer.api.PlaylistResponse
import com.telrano.player.launchPlayer
import com.telrano.player.pairedActivity
import com.telrano.player.stopPlayers
import com.telrano.player.startBackend
import com.telrano.player.waitUntil
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativePlayerActivityTest {
    private var backend: Backend? = startBackend()

    @After
    fun stop() {
        stopPlayers()
        backend?.shutdown()
    }

    private fun launch() = launchPlayer().get()

    private fun pairedActivity() = backend!!.pairedActivity()

    @Test
    fun pairingSavesCredentialsThenSyncsAndPlays() {
        val activity = pairedActivity()
        val creds = activity.credentialsStore.loadCredentials()!!
        assertEquals(View.GONE, activity.pairingOverlay.visibility)
        // The playlist metadata is written to disk per screen uuid as soon as the first sync
        // finishes.
        assertTrue(activity.playlistCache.metadataFile(creds.screenUuid).exists())
        assertEquals("red", activity.engine.currentItem()!!.libraryItemId)
        waitUntil { activity.imageView.visibility == View.VISIBLE || activity.imageViewB.visibility == View.VISIBLE }
        // The image's duration (5 s) passes and the engine moves on.
        waitUntil(10) { activity.engine.currentItem()!!.libraryItemId == "green" }
    }

    @Test
    fun aBrokenImageIsSkippedAndTheOthersKeepPlaying() {
        val activity = pairedActivity()
        val screen = backend!!.screens.values.single()
        // Copies item 1 and overrides its id, URL and sha256 so that it cannot be shown; the map
        // "+" replaces those keys and keeps the rest.
        val broken = screen.items[1] + mapOf("library_item_id" to "missing", "cdn_url" to "/media/missing.png", "sha256" to "0".repeat(64))
        screen.items = listOf(screen.items[0], broken, screen.items[2])
        // Waits through heartbeat-driven syncs, up to 90 s, until the engine holds the new list
        // with the broken item in it.
        waitUntil(90) { activity.engine.items.map { it.libraryItemId } == listOf("red", "missing", "blue") }
        // Reaching blue means the engine skipped the broken middle item instead of stalling on it.
        waitUntil(20) { activity.engine.currentItem()!!.libraryItemId == "blue" }
    }

    @Test
    fun bootPlaysCacheWhileServerIsDownThenRefusalReturnsToPairing() {
        // The server is gone before launch, so the player can start only from the saved
        // credentials and the cached playlist.
        backend!!.shutdown()
        backend = null
        val context = RuntimeEnvironment.getApplication()
        CredentialStore(context).saveCredentials(StoredCredentials("screen-1", "revoked-token", null, null))
        val cached = PlaylistItem("cached", "image", "/media/none.png", "00", 8.0)
        PlaylistMetadataCache(context).save("screen-1", PlaylistResponse("h1", listOf(cached)))

        val activity = launch()
        waitUntil(5) { activity.engine.currentItem() != null }
        assertEquals("cached", activity.engine.currentItem()!!.libraryItemId)
        assertEquals(View.GONE, activity.pairingOverlay.visibility)

        backend = startBackend()
        // The new backend does not know "revoked-token", so the player's next server contact is
        // refused and it drops back to pairing with its playlist cleared.
        waitUntil(30) { activity.pairingOverlay.visibility == View.VISIBLE }
        assertNull(activity.engine.currentItem())
    }

    @Test
    fun heartbeatTakesRefreshedTokenAndChangedPlaylist() {
        val activity = pairedActivity()
        val screen = backend!!.screens.values.single()
        // rotateToken makes the backend issue a new token on a later heartbeat; the wait ends once
        // the stored token equals it and the flag has been cleared.
        screen.rotateToken = true
        screen.items = screen.items.drop(1)
        waitUntil(90) { activity.credentialsStore.loadCredentials()!!.authToken == screen.token && !screen.rotateToken }
        assertTrue(screen.heartbeats.size >= 2)
        // After drop(1), three items means the engine went from four to three.
        waitUntil(90) { activity.engine.items.size == 3 }
    }

    @Test
    fun capabilityFlagIsSetOnlyWhenTheReportSucceeds() {
        val activity = pairedActivity()
        val screen = backend!!.screens.values.single()
        assertEquals(1, screen.capabilities.size)
        val prefs = activity.getSharedPreferences("caps-test", 0)
        val refused = StoredCredentials(screen.uuid, "unknown-token", null, null)
        // An unknown token is refused, so the flag stays unset; with the screen's real token the
        // report succeeds and sets it.
        runBlocking { CapabilitiesReporter(activity, refused, prefs, "done").run() }
        assertFalse(prefs.getBoolean("done", false))
        val valid = StoredCredentials(screen.uuid, screen.token, null, null)
        runBlocking { CapabilitiesReporter(activity, valid, prefs, "done").run() }
        assertTrue(prefs.getBoolean("done", false))
    }

    @Test
    fun prefetchKeepsVerifiedMediaAndRejectsWrongHash() {
        val app = RuntimeEnvironment.getApplication()
        val good = backend!!.defaultPlaylist().first().let {
            PlaylistItem(it["library_item_id"] as String, "image", it["cdn_url"] as String, it["sha256"] as String, 5.0)
        }
        val cache = ContentCache(app)
        val downloader = MediaDownloader(cache)
        // fetch returns the cached file only after the downloaded bytes match the item's sha256.
        val file: File? = runBlocking { downloader.fetch(good) }
        assertTrue(file!!.exists())
        assertTrue(ContentCache(app).hasEntry(good.sha256))
        val bad = good.copy(libraryItemId = "bad", cdnUrl = "/media/green.png")
        // green's bytes fetched under a sha256 they do not match must fail the check, so fetch
        // returns null.
        assertNull(runBlocking { downloader.fetch(bad.copy(sha256 = "0".repeat(64))) })
        assertFalse(File(cache.cacheDir, "${"0".repeat(64)}.green.png").exists())
    }

    @Test
    fun engineSkipsFailedItemsAndBacksOffWhenAllFail() {
        val activity = pairedActivity()
        val engine = activity.engine
        engine.skipFailedItem("test")
        assertEquals("green", engine.currentItem()!!.libraryItemId)
        // With four items, three more failures mean every item has failed, which must show the
        // "Cannot play" status instead of looping through them.
        repeat(3) { engine.skipFailedItem("test") }
        waitUntil(1) { activity.statusText.text.startsWith("Cannot play current playlist") }
    }

    @Test
    fun aVideoThePlayerCannotPlayCountsAsFailed() {
        val activity = pairedActivity()
        // Only the video items are kept; each fails to play here, so the engine ends in the same
        // status as when every item fails.
        activity.engine.setPlaylist(activity.engine.items.filter { it.type == "video" })
        waitUntil(30) { activity.statusText.text.startsWith("Cannot play current playlist") }
    }

    @Test
    fun anImageFetchEndingAfterThePlaylistChangedLeavesTheNewItemPlaying() {
        val engine = pairedActivity().engine
        val (red, green) = engine.items
        // Both fetches start before either ends, so the missing image fails while red is current.
        engine.setPlaylist(listOf(PlaylistItem("missing", "image", "/media/missing.png", "0".repeat(64), 5.0)))
        // red gets 60 s so it stays current long enough to be checked after the missing image's
        // fetch fails.
        engine.setPlaylist(listOf(PlaylistItem("red", "image", red.cdnUrl, red.sha256, 60.0), green))
        waitUntil(20) { ShadowLog.getLogsForTag("PlaylistEngine").any { it.msg.startsWith("decode failed for missing") } }
        // One more second lets any late handling of the failed fetch run before the check that red
        // is still current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("red", engine.currentItem()!!.libraryItemId)
    }

    @Test
    fun aVideoKeepsItsPlaceThroughAPauseThenStopsForTheNextImageAndIsReleasedWithTheScreen() {
        val controller = launchPlayer()
        val engine = backend!!.pairedActivity(controller).engine
        // A server that takes the connection but never answers, so the video never starts or ends.
        val stalled = MockWebServer().apply { enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)) }
        engine.setPlaylist(listOf(PlaylistItem("stalled", "video", stalled.url("/clip.mp4").toString(), "", 1.0), engine.items[0]))
        controller.pause()
        // The video's 1 s safety timer would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("stalled", engine.currentItem()!!.libraryItemId)
        controller.resume()
        // The video never ends; its safety timer moves on to the image, which stops it.
        waitUntil(5) { engine.currentItem()!!.libraryItemId == "red" && engine.playerView.visibility == View.GONE }
        // STATE_IDLE shows the image actually stopped the player rather than only hiding its view.
        assertEquals(Player.STATE_IDLE, engine.player.playbackState)
        controller.pause().stop().destroy()
        assertTrue(engine.player.isReleased)
        stalled.shutdown()
    }
}
