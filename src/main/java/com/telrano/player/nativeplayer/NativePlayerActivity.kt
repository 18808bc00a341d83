/*
 * Runs the player's pairing, server session, playback and livecast from one activity. onCreate
 * binds the views, builds the caches and the PlaylistEngine, listens for command broadcasts and
 * starts BootPlaylistLoader. authenticate, retried until the server answers, replaces any earlier
 * session with a new hub client and a session job holding the hub reconnect loop, event handling,
 * checks and heartbeats. Hub events and broadcasts share runCommand, and heartbeats compare the
 * server's playlist hash with playlistHash, which syncPlaylist sets. A livecast waits for
 * screen-capture consent; its callback builds the streaming session that stopLivecast tears down.
 */
package com.telrano.player.nativeplayer

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.ui.PlayerView
import app.cache.ContentCache
import app.cache.PlaylistMetadataCache
import app.hub.model.HubEvent
import app.hub.model.IceServerStore
import app.hub.model.PlayerHubClient
import app.hub.model.ReconnectLoop
import app.hub.model.StreamingHubClient
import app.hub.model.streamingReconnectLoop
import app.media.MediaDownloader
import app.playlist.BadgeFader
import app.playlist.AckCommandTask
import app.playlist.BootPlaylistLoader
import app.playlist.CapabilitiesReporter
import app.playlist.CapabilityProbe
import app.playlist.CredentialStore
import app.playlist.CredentialTokenSupplier
import app.playlist.IceConfigFetcher
import app.playlist.OverlayUpdater
import app.playlist.PairingCheck
import app.playlist.PairingPoller
import app.playlist.PlaylistEngine
import app.playlist.ProbeMapper
import app.playlist.StatusUpdater
import app.playlist.StoredCredentials
import app.playlist.WatchdogHeartbeat
import app.update.UpdateChecker
import com.telrano.player.BuildConfig
import com.telrano.player.R
import com.telrano.player.nativeplayer.api.ApiClient
import com.telrano.player.nativeplayer.api.AuthRequest
import com.telrano.player.nativeplayer.api.Connectivity
import com.telrano.player.nativeplayer.api.DeviceHealth
import com.telrano.player.nativeplayer.api.HeartbeatRequest
import com.telrano.player.nativeplayer.api.PlaybackStatus
import com.telrano.player.realtime.LivecastForegroundService
import com.telrano.player.service.WatchdogService
import compat.registerReceiverCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralmero.DeviceIds
import java.net.InetAddress
import java.net.NetworkInterface
import java.time.Instant

/**
 * The launcher: pairs the screen, authenticates with the server, keeps the playlist in sync and
 * plays it, and reports heartbeats while it runs.
 */
class NativePlayerActivity : AppCompatActivity() {
    lateinit var credentialsStore: CredentialStore
    lateinit var playlistCache: PlaylistMetadataCache
    lateinit var contentCache: ContentCache
    lateinit var engine: PlaylistEngine

    lateinit var playerView: PlayerView
    lateinit var imageView: ImageView
    lateinit var imageViewB: ImageView
    lateinit var statusOverlay: View
    lateinit var statusText: TextView
    lateinit var pairingOverlay: View
    lateinit var pairingCodeView: TextView
    lateinit var pairingHintView: TextView
    lateinit var pairingQrView: ImageView
    lateinit var qrContainer: View
    lateinit var livecastPermissionOverlay: View
    private lateinit var resolutionBadge: TextView

    /** Sent with each heartbeat: unknown, pending, granted or denied. */
    @Volatile var livecastPermission = "unknown"

    /**
     * Main-thread scope with a SupervisorJob: a failing child, such as one command, leaves
     * sessionJob, pairingJob and livecastJob running; onDestroy cancels it, which ends all of
     * them.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val handler = Handler(Looper.getMainLooper())
    private val stopCheck = OverlayUpdater(this, 2)
    private val focusCheck = OverlayUpdater(this, 3)
    private var pairingJob: Job? = null
    private var sessionJob: Job? = null
    private var hubClient: PlayerHubClient? = null

    /** The Fire TV (ADM) command broadcasts, handled like the hub's commands. */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Turns the registered action back into a command name: ACTION_PREFIX + "CLEAR_CACHE"
            // becomes "clear_cache", the string runCommand matches; a null action is dropped.
            val command = intent.action?.removePrefix(ACTION_PREFIX)?.lowercase() ?: return
            scope.launch { runCommand(command) }
        }
    }
    /**
     * Null until the first successful syncPlaylist, so the first heartbeat that gets any server
     * hash starts a sync; written by syncPlaylist, read by heartbeatLoop.
     */
    @Volatile private var playlistHash: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_player)
        playerView = ActivityCompat.requireViewById(this, R.id.player_view)
        imageView = ActivityCompat.requireViewById(this, R.id.image_view)
        imageViewB = ActivityCompat.requireViewById(this, R.id.image_view_b)
        statusText = ActivityCompat.requireViewById(this, R.id.status_text)
        statusOverlay = statusText
        pairingOverlay = ActivityCompat.requireViewById(this, R.id.pairing_overlay)
        pairingCodeView = ActivityCompat.requireViewById(this, R.id.pairing_code)
        pairingHintView = ActivityCompat.requireViewById(this, R.id.pairing_hint)
        pairingQrView = ActivityCompat.requireViewById(this, R.id.pairing_qr)
        qrContainer = ActivityCompat.requireViewById(this, R.id.qr_container)
        livecastPermissionOverlay = ActivityCompat.requireViewById(this, R.id.livecast_permission_overlay)
        resolutionBadge = ActivityCompat.requireViewById(this, R.id.resolution_badge)
        hasLiveInstance = true

        contentCache = ContentCache(this)
        playlistCache = PlaylistMetadataCache(this)
        credentialsStore = CredentialStore(this)
        // The engine's MediaDownloader writes into the same contentCache that clear_cache empties.
        engine = PlaylistEngine(
            this, playerView, imageView, imageViewB, statusOverlay, contentCache, MediaDownloader(contentCache),
        )
        resolutionBadge.text = CapabilityProbe.resolutionLabel(this)
        // BadgeFader is posted on the main looper 5 s after the label is set; if the activity is
        // destroyed first, removeCallbacksAndMessages in onDestroy drops it.
        handler.postDelayed(BadgeFader(resolutionBadge, 0), 5_000)
        registerReceiverCompat(commandReceiver, IntentFilter().apply {
            for (command in listOf("REFRESH", "RESTART", "CLEAR_CACHE", "SCREENSHOT")) addAction(ACTION_PREFIX + command)
        })
        scope.launch { BootPlaylistLoader(this@NativePlayerActivity).run() }
    }

    /** Shows the pairing screen and asks the server for a pairing code until the screen is paired. */
    fun restartPlayer() {
        // Cancelling the session stops its heartbeat, hub reconnect loop and event collection, all
        // children of sessionJob; the hub client itself stays connected here.
        sessionJob?.cancel()
        runOnUiThread(OverlayUpdater(this, 4))
        // The old poller is cancelled before the new one starts, so at most one pairing poll runs.
        pairingJob?.cancel()
        pairingJob = scope.launch { PairingPoller(this@NativePlayerActivity).poll(this) }
    }

    /**
     * Checks [creds] with the server, retrying while it can't be reached ([hasCache]: cached content
     * plays meanwhile). On success hides pairing and starts the session: playlist sync, capability
     * report (once per install), watchdog liveness and heartbeats. False when the server refuses.
     */
    suspend fun authenticate(creds: StoredCredentials, hasCache: Boolean = false, baseUrlChanged: Boolean = false): Boolean {
        val request = AuthRequest(creds.screenUuid, DeviceIds.deviceIdFor(this), creds.authToken)
        while (true) {
            val response = runCatching { ApiClient.instance.authenticate(request) }.getOrNull()
            // Any answer below 500 ends the retries: a 401 with no body has a null body, so it is
            // logged as "HTTP 401" and returns false. A 5xx or a failed call waits RETRY_MS and
            // tries again, with no attempt limit.
            if (response != null && response.code() < 500) {
                val body = response.body()
                if (body?.valid != true) {
                    Log.w(TAG, "authentication refused: ${body?.reason ?: "HTTP ${response.code()}"}")
                    return false
                }
                break
            }
            Log.w(TAG, "server unreachable (cache=$hasCache, baseUrlChanged=$baseUrlChanged); retrying")
            delay(RETRY_MS)
        }
        runOnUiThread(OverlayUpdater(this, 5))
        // The earlier session and hub client go before the new ones start, so they don't run side
        // by side.
        sessionJob?.cancel()
        hubClient?.let { withContext(Dispatchers.IO) { it.disconnect() } }
        val hub = PlayerHubClient(creds.screenUuid, CredentialTokenSupplier(this, 0)).also { hubClient = it }
        // The reconnect loop (on IO) and the event collector are children of sessionJob, so
        // cancelling sessionJob ends them together with the checks and heartbeatLoop.
        sessionJob = scope.launch {
            hub.reconnectJob = launch(Dispatchers.IO) { ReconnectLoop(hub).run(this) }
            launch { hub.eventStream.collect { onHubEvent(hub, it) } }
            PairingCheck(this@NativePlayerActivity).run()
            val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
            if (!prefs.getBoolean(KEY_CAPABILITIES, false)) {
                launch { CapabilitiesReporter(this@NativePlayerActivity, creds, prefs, KEY_CAPABILITIES).run() }
            }
            launch { WatchdogHeartbeat().run() }
            // heartbeatLoop runs in the session coroutine itself, so sessionJob stays active until
            // the loop ends or is cancelled.
            heartbeatLoop()
        }
        return true
    }

    /** Acts on a hub event; a command with a command_id is acknowledged, an event with a seq acked. */
    private suspend fun onHubEvent(hub: PlayerHubClient, event: HubEvent) {
        // Re-authentication is launched on scope, not in this collector: authenticate cancels
        // sessionJob, which owns the collector, so it would cancel itself. An auth_error is
        // neither run as a command nor acknowledged.
        if (event.type == "auth_error") {
            scope.launch {
                val creds = credentialsStore.loadCredentials() ?: return@launch
                // A refused token clears the playlist and goes back to pairing; an unreachable
                // server keeps retrying inside authenticate.
                if (!authenticate(creds)) {
                    engine.setPlaylist(emptyList())
                    restartPlayer()
                }
            }
            return
        }
        // An exception from a command counts as a failure, so it is still acknowledged, with ok
        // false.
        val ok = runCatching { runCommand(event.type) }.getOrDefault(false)
        // A restart has destroyed this activity by now: the acknowledgement still goes out.
        withContext(NonCancellable) {
            // The command id comes from the payload; the seq ack follows whether the command
            // succeeded or not.
            event.payload?.get("command_id")?.asString?.let { AckCommandTask(this@NativePlayerActivity, it, ok).run() }
            event.seq?.let { hub.ack(it) }
        }
    }

    /** Runs a remote command; false for one the player does not have. */
    private suspend fun runCommand(command: String): Boolean {
        // Hub event types arrive unchanged and broadcast names arrive lowercased, so both match
        // these lowercase names.
        when (command) {
            "refresh", "playlist_updated" -> PairingCheck(this).run()
            "restart" -> recreate()
            "livecast_start" -> startLivecast()
            "livecast_stop" -> stopLivecast()
            "clear_cache" -> {
                // Files go first, then the in-memory entries, then the index is saved empty; a
                // null listFiles skips the deletes but still clears the entries.
                contentCache.cacheDir.listFiles()?.forEach { it.delete() }
                contentCache.entries.clear()
                contentCache.saveIndex()
            }
            else -> {
                Log.w(TAG, "unsupported command: $command")
                return false
            }
        }
        return true
    }

    /** Reports to the server every 30 s; takes a refreshed token, an available update and a changed playlist. */
    private suspend fun heartbeatLoop() {
        while (true) {
            // No saved credentials ends the loop, and with it the session coroutine.
            val creds = credentialsStore.loadCredentials() ?: return
            val auth = "Bearer ${creds.authToken}"
            // Built fresh each round, so the token, playback state, playlist hash and local IP are
            // current.
            val request = HeartbeatRequest(
                screenUuid = creds.screenUuid,
                deviceFingerprint = DeviceIds.deviceIdFor(this),
                timestampUtc = Instant.now().toString(),
                playerVersion = "3.0.5-firetv",
                platform = BuildConfig.PLATFORM,
                deviceHealth = deviceHealth(),
                playback = PlaybackStatus(
                    status = if (engine.currentItem() != null) "playing" else "idle",
                    currentItem = engine.currentItem()?.libraryItemId,
                    localPlaylistHash = playlistHash,
                ),
                connectivity = Connectivity(online = true),
                localIp = withContext(Dispatchers.IO) { localIp() },
                livecastPermission = livecastPermission,
            )
            val response = runCatching { ApiClient.instance.heartbeat(request, auth) }.getOrNull()?.body()
            if (response != null) {
                val newToken = response.newToken
                // The refreshed token is saved only when the flag and the token are both present;
                // the next round's loadCredentials sends it.
                if (response.tokenRefreshed && newToken != null) {
                    credentialsStore.saveCredentials(creds.copy(authToken = newToken))
                }
                if (response.updateAvailable) UpdateChecker(this).startCheck()
            }
            val hashes = runCatching { ApiClient.instance.hashes(creds.screenUuid, auth) }.getOrNull()?.body()
            // Syncs only on a change: a server hash "h2" against a local "h1" or null runs
            // syncPlaylist, equal hashes do nothing; credentials gone by now end the loop.
            if (hashes?.playlistHash != null && hashes.playlistHash != playlistHash) {
                syncPlaylist(this, credentialsStore.loadCredentials() ?: return)
            }
            // The wait follows the round's work, so rounds are 30 s plus the requests' time apart.
            delay(HEARTBEAT_MS)
        }
    }

    private fun deviceHealth(): DeviceHealth {
        val memory = ActivityManager.MemoryInfo()
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        val stat = StatFs(filesDir.path)
        // Integer percent in use: totalMem 2048 MiB with availMem 512 MiB gives 100 - 25 = 75;
        // zero totalMem gives 0. Storage divides by the Double GB, so 3.5 GiB free reports 3.5.
        return DeviceHealth(
            ramPct = if (memory.totalMem > 0) (100 - memory.availMem * 100 / memory.totalMem).toInt() else 0,
            storageFreeGb = stat.availableBytes / GB,
            storageTotalGb = stat.totalBytes / GB,
            uptimeSeconds = SystemClock.elapsedRealtime() / 1000,
        )
    }

    /** The first IPv4 address of an interface that is up and not loopback. */
    private fun localIp(): String? = runCatching {
        // Any exception, including a null interface enumeration, gives null.
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { ProbeMapper.IS_UP_NONLOOPBACK(it) as Boolean }
            .flatMap { @Suppress("UNCHECKED_CAST") (ProbeMapper.ADDRESSES(it) as Sequence<InetAddress>) }
            .firstOrNull { ProbeMapper.IS_IPV4(it) as Boolean }?.hostAddress
    }.getOrNull()

    override fun onStart() {
        super.onStart()
        // Returning within 20 s of onStop cancels the pending stopCheck.
        handler.removeCallbacks(stopCheck)
        WatchdogService.paused = true
    }

    override fun onResume() {
        super.onResume()
        engine.resume()
    }

    override fun onPause() {
        engine.pause()
        super.onPause()
    }

    override fun onStop() {
        handler.removeCallbacks(stopCheck)
        // Finishing clears the watchdog pause at once; a plain stop runs stopCheck after 20 s
        // unless onStart removes it first.
        if (isFinishing) WatchdogService.paused = false else handler.postDelayed(stopCheck, 20_000)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        handler.removeCallbacks(focusCheck)
        // Focus lost for 5 s runs focusCheck; regaining focus removes it, and each change clears
        // the previous post, so at most one is pending.
        if (!hasFocus) handler.postDelayed(focusCheck, 5_000)
    }

    override fun onDestroy() {
        hasLiveInstance = false
        // The receiver goes before the scope is cancelled, so no broadcast can start a command
        // after this point.
        unregisterReceiver(commandReceiver)
        hubClient?.disconnect()
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        // Called on the main thread, runOnUiThread runs this at once, so the livecast is torn down
        // before the engine is released.
        stopLivecast()
        engine.release()
        super.onDestroy()
    }

    /** What the watchdog reads of a player that runs without this activity. */
    class ServiceComposition(@Volatile var rawState: Int)

    // ── Livecast: screen sharing with dashboard viewers over the streaming hub ──

    /** The running livecast, null when none runs. */
    @Volatile var livecast: StreamingHubClient.Session? = null
        private set
    private var livecastJob: Job? = null

    /** The screen-capture consent: granted starts the livecast; refused is reported with heartbeats, not retried. */
    private val screenCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // Granted needs both RESULT_OK and an Intent; anything else is denied and reported through
        // StatusUpdater.
        livecastPermission = if (result.resultCode == RESULT_OK && data != null) "granted" else "denied"
        StatusUpdater(this, livecastPermission).run()
        if (data == null || livecastPermission == "denied") {
            Log.w(TAG, "screen capture refused; no livecast")
            return@registerForActivityResult
        }
        // The foreground service starts before the session is built; stopLivecast stops it.
        ContextCompat.startForegroundService(this, Intent(this, LivecastForegroundService::class.java))
        val store = IceServerStore(this, data)
        val hub = StreamingHubClient(CredentialTokenSupplier(this, 0))
        // The session is linked from both the hub client and the store, so hub events reach the
        // peer connections and offers reach the hub.
        livecast = StreamingHubClient.Session(hub, store, this).also { hub.session = it; store.session = it }
        // IceConfigFetcher finishes before the first hub connection; the reconnect loop then runs
        // until livecastJob is cancelled.
        livecastJob = scope.launch(Dispatchers.IO) {
            IceConfigFetcher(store).run()
            streamingReconnectLoop(hub)
        }
    }

    /** livecast_start: asks for screen-capture consent (the permission overlay shows meanwhile). */
    fun startLivecast() = runOnUiThread {
        // A running livecast or a pending consent makes a repeat livecast_start do nothing, so two
        // commands open one dialog.
        if (livecast != null || livecastPermission == "pending") return@runOnUiThread
        // Pending until the consent callback sets granted or denied.
        livecastPermission = "pending"
        StatusUpdater(this, livecastPermission).run()
        val projection = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        screenCapture.launch(projection.createScreenCaptureIntent())
    }

    /** livecast_stop, the hub's stream ended, or the player closing: hub disconnected, peers closed, service stopped, overlay hidden. */
    fun stopLivecast() = runOnUiThread {
        // The job is cancelled first: when disconnect ends the reconnect loop's wait, its next
        // delay sees the cancellation and it does not connect again.
        livecastJob?.cancel()
        livecast?.let {
            it.hubClient.disconnect()
            it.streamer.close()
        }
        livecast = null
        stopService(Intent(this, LivecastForegroundService::class.java))
        StatusUpdater(this, "stopped").run()
    }

    companion object {
        private const val TAG = "NativePlayer"
        private const val ACTION_PREFIX = "com.telrano.player.ACTION_"
        private const val PREFS = "telrano_native"
        private const val KEY_CAPABILITIES = "capabilities_reported"
        private const val RETRY_MS = 10_000L
        private const val HEARTBEAT_MS = 30_000L
        private const val GB = 1024.0 * 1024 * 1024

        /** True while an instance exists; the watchdog reads it. */
        @Volatile @JvmStatic var hasLiveInstance = false

        /** Set while playback runs in a service instead of this activity; none does here. */
        @Volatile @JvmStatic var serviceComposition: ServiceComposition? = null

        /** Fetches the screen's playlist, saves it for offline start and hands it to the engine. */
        suspend fun syncPlaylist(activity: NativePlayerActivity, creds: StoredCredentials) {
            val response = runCatching {
                ApiClient.instance.playlist(creds.screenUuid, "Bearer ${creds.authToken}")
            }.getOrNull()
            val playlist = response?.body()
            // A failed call and a non-2xx answer both give a null body: logged with the code (null
            // when the call itself failed), nothing changed.
            if (playlist == null) {
                Log.w(TAG, "playlist sync failed: ${response?.code()}")
                return
            }
            // The hash is recorded first, then the playlist is saved on Dispatchers.IO and handed
            // to the engine on the calling thread.
            activity.playlistHash = playlist.hash
            withContext(Dispatchers.IO) { activity.playlistCache.save(creds.screenUuid, playlist) }
            activity.engine.setPlaylist(playlist.items)
        }
    }
}
