package app.playlist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.cache.ContentCache
import app.media.MediaDownloader
import com.telrano.player.nativeplayer.api.ApiClient
import com.telrano.player.nativeplayer.api.PlaylistItem
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The playback loop.
 *
 * Two `ImageView`s are used in turn for image items; video uses the
 * [PlayerView]. Items that fail to play are skipped so the loop keeps
 * moving.
 *
 * Preloading: after every transition the *next* image item is decoded
 * into [preloadedBitmap] so it can be shown without waiting for a fetch.
 */
class PlaylistEngine(
    internal val context: Context,
    internal val playerView: PlayerView,
    internal val imageA: ImageView,
    internal val imageB: ImageView,
    internal val statusOverlay: View,
    private val cache: ContentCache,
    internal val prefetcher: MediaDownloader,
) {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val handler = Handler(Looper.getMainLooper())

    @Volatile internal var items: List<PlaylistItem> = emptyList()
    @Volatile private var currentIndex = 0
    @Volatile private var paused = false
    @Volatile private var volume = 1f

    internal val player: ExoPlayer = ExoPlayer.Builder(context)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs = */ 2_000,
                    /* maxBufferMs = */ 30_000,
                    /* bufferForPlaybackMs = */ 500,
                    /* bufferForPlaybackAfterRebufferMs = */ 1_000,
                )
                .build()
        )
        .setRenderersFactory(
            DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
        )
        .build()
        .apply {
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        handler.post { advance() }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.w(TAG, "player error: ${error.errorCodeName} — skipping", error)
                    handler.post {
                        statusOverlay.visibility = View.GONE
                        skipFailedItem("video error: ${error.errorCodeName}")
                    }
                }
            })
        }

    @Volatile private var swapped = true // alternate between A/B
    private var durationJob: Job? = null
    private var videoTimerJob: Job? = null
    private var preloadJob: Job? = null
    private var refreshJob: Job? = null

    /** Pre-decoded bitmap for the *next* image item, set after each transition. */
    @Volatile internal var preloadedBitmap: Bitmap? = null
    @Volatile internal var preloadedItemId: String? = null
    /** IDs of items that failed to play in the current session, so they
     *  are not picked again when skipping. */
    internal val failedIds = mutableSetOf<String>()
    /** Delayed retry once every item has failed. */
    private var retryJob: Job? = null

    init {
        playerView.player = player
        playerView.setKeepContentOnPlayerReset(true)
    }

    // ---------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------

    fun setVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
        try {
            player.volume = volume
        } catch (_: Throwable) {
        }
    }

    fun pause() {
        paused = true
        try {
            player.pause()
        } catch (_: Throwable) {
        }
        durationJob?.cancel()
        videoTimerJob?.cancel()
    }

    fun resume() {
        paused = false
        try {
            player.play()
        } catch (_: Throwable) {
        }
        if (items.isNotEmpty()) {
            // Re-show the current item unless it is a video, which the player resumes.
            val cur = currentItem()
            if (cur == null || cur.type != "video") {
                playCurrent()
            } else if (cur.durationS > 0) {
                // pause() cancelled the safety timer; re-arm it for what is left of the video.
                val leftMs = (cur.durationS * 1000.0).toLong() - player.currentPosition + 1500
                videoTimerJob?.cancel()
                videoTimerJob = scope.launch { clearIfCurrent(leftMs, cur) }
            }
        }
    }

    /** Frees the player and stops the loop when the owning screen is destroyed. */
    fun release() {
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
        player.release()
    }

    fun setPlaylist(newItems: List<PlaylistItem>) {
        Log.i(TAG, "setPlaylist count=${newItems.size}")

        val filtered = newItems.filter {
            when (it.type) {
                "image", "video" -> !it.cdnUrl.isBlank()
                "html5" -> {
                    Log.i(TAG, "skipping html5 item (no WebView in v2.1): ${it.libraryItemId}")
                    false
                }
                else -> false
            }
        }

        val signature: (PlaylistItem) -> CharSequence =
            { "${it.libraryItemId}|${it.durationS}|${it.mute}|${it.fitMode}" }
        val unchanged = items.joinToString(",", transform = signature) ==
                filtered.joinToString(",", transform = signature)
        if (unchanged) {
            Log.d(TAG, "setPlaylist: no change, skipping")
            return
        }

        val newIds = filtered.map { it.libraryItemId }
        val oldIds = items.map { it.libraryItemId }
        val sameItems = newIds == oldIds
        val currentId = currentItem()?.libraryItemId

        // A new playlist starts a new session: earlier failures and their pending retry are dropped.
        retryJob?.cancel()
        failedIds.clear()
        items = filtered
        if (items.isEmpty()) {
            currentIndex = 0
            showStatus("Waiting for content from server…")
            return
        }

        // Prefetch the playlist's files in the background.
        refreshJob?.cancel()
        refreshJob = scope.launch(Dispatchers.IO) {
            prefetcher.prefetchBatch(items)
        }

        statusOverlay.visibility = View.GONE

        // Same items in the same order: keep the position and replay the
        // current item so changed properties take effect.
        if (sameItems) {
            currentIndex = filtered.indexOfFirst { it.libraryItemId == currentId }
                .takeIf { it >= 0 } ?: 0
            Log.i(TAG, "setPlaylist: properties changed — re-applying index=$currentIndex")
            playCurrent()
            return
        }

        // Different items — start fresh.
        Log.i(TAG, "setPlaylist: item list changed — restarting from index 0")
        currentIndex = 0
        playCurrent()
    }

    // ---------------------------------------------------------------
    // Internal
    // ---------------------------------------------------------------

    internal fun advance() {
        if (items.isEmpty()) return
        currentIndex = (currentIndex + 1) % items.size
        playCurrent()
    }

    internal fun playCurrent() {
        if (paused) return
        val list = items
        if (list.isEmpty()) {
            showStatus("Waiting for content from server…")
            return
        }
        val item = list[currentIndex]
        Log.i(TAG, "play[$currentIndex/${list.size}] type=${item.type} dur=${item.durationS.toInt()}s id=${item.libraryItemId}")
        durationJob?.cancel()
        videoTimerJob?.cancel()
        statusOverlay.visibility = View.GONE

        when (item.type) {
            "image" -> {
                // A video still playing would end later and advance past this image.
                player.stop()
                playImage(item)
            }
            "video" -> playVideo(item)
            else -> {
                // Any other type is not played natively; move on.
                advance()
            }
        }

        // After kicking off playback, preload the NEXT image
        // in the background so the swap is instant when its time comes.
        preloadJob?.cancel()
        val slice = items
        if (slice.isNotEmpty()) {
            val nextIdx = (currentIndex + 1) % slice.size
            val nextItem = slice.getOrNull(nextIdx)
            if (nextItem != null && nextItem.type == "image" &&
                (preloadedItemId != nextItem.libraryItemId || preloadedBitmap == null)
            ) {
                preloadJob = scope.launch {
                    try {
                        val bmp = fetchBitmapFromFile(nextItem)
                        if (bmp != null) {
                            preloadedBitmap = bmp
                            preloadedItemId = nextItem.libraryItemId
                            Log.d(TAG, "preloaded next image: ${nextItem.libraryItemId}")
                        }
                    } catch (_: Throwable) {
                        // ignore — we'll fall back to inline fetch at swap time
                    }
                }
            }
        }
    }

    private fun playImage(item: PlaylistItem) {
        // Alternate which ImageView shows the new image.
        val (top, bottom) = if (swapped) imageB to imageA else imageA to imageB
        top.scaleType = when (item.fitMode) {
            "fit" -> ImageView.ScaleType.FIT_CENTER
            "center" -> ImageView.ScaleType.CENTER_INSIDE
            "stretch" -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.CENTER_CROP
        }

        // Try the preloaded bitmap first — no fetch needed.
        val preBmp = preloadedBitmap
        val preId = preloadedItemId
        if (preBmp != null && preId == item.libraryItemId) {
            top.setImageBitmap(preBmp)
            preloadedBitmap = null
            preloadedItemId = null
            top.visibility = View.VISIBLE
            handler.post(DispatchRunnable(bottom, this))
            scheduleImageAdvance(item)
        } else {
            // Fallback — fetch and decode now.
            scope.launch {
                try {
                    val bmp = fetchBitmapFromFile(item)
                    // Playback moved on or paused during the fetch: the current item's own flow shows it.
                    if (paused || currentItem() !== item) return@launch
                    if (bmp != null) {
                        top.setImageBitmap(bmp)
                        top.visibility = View.VISIBLE
                        handler.post(DispatchRunnable(bottom, this@PlaylistEngine))
                        scheduleImageAdvance(item)
                    } else {
                        skipFailedItem("image: ${item.libraryItemId}")
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "image failed: ${t.message}")
                    advance()
                }
            }
        }
        swapped = top === imageA
    }

    internal suspend fun fetchBitmapFromFile(item: PlaylistItem): Bitmap? {
        val sha256 = item.sha256.takeIf { it.isNotBlank() }
        val file: File? = (if (sha256 == null) null else cache.getCachedFile(sha256))
            ?: withContext(Dispatchers.IO) { prefetcher.fetch(item) }
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return try {
            // Decode straight from the cached file.
            if (file != null) {
                BitmapFactory.decodeFile(file.absolutePath, opts)
            } else {
                // Fallback: decode straight from the CDN stream.
                withContext(Dispatchers.IO) {
                    BitmapFactory.decodeStream(URL(ApiClient.absoluteUrl(item.cdnUrl)).openStream(), null, opts)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "decode failed for ${item.libraryItemId}: ${t.message}")
            null
        }
    }

    internal fun scheduleImageAdvance(item: PlaylistItem) {
        val durationMs = ((item.durationS.toInt().takeIf { it > 0 } ?: 8) * 1_000L)
        durationJob?.cancel()
        durationJob = scope.launch {
            delay(durationMs)
            advance()
        }
    }

    private fun playVideo(item: PlaylistItem) {
        playerView.visibility = View.VISIBLE
        handler.post(ActionRunnable(this, 1))
        try {
            // Prefer the cached file; otherwise stream from the CDN URL.
            val sha256 = item.sha256.takeIf { it.isNotBlank() }
            val cached = if (sha256 == null) null else cache.getCachedFile(sha256)
            val uri = if (cached != null) {
                Uri.fromFile(cached).toString()
            } else {
                ApiClient.absoluteUrl(item.cdnUrl)
            }
            player.setMediaItem(MediaItem.fromUri(uri))
            player.volume = if (item.mute) 0f else volume
            player.prepare()
            player.play()

            // Fallback in case STATE_ENDED never arrives: advance once the
            // item's duration (plus a short grace period) has passed.
            val safetyMs = (item.durationS * 1000.0).toLong().coerceAtLeast(0)
            if (safetyMs > 0) {
                videoTimerJob = scope.launch {
                    delay(safetyMs + 1500)
                    if (currentItem()?.libraryItemId == item.libraryItemId) {
                        Log.d(TAG, "video safety timer fired - advancing")
                        advance()
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "playVideo failed", t)
            skipFailedItem("video setup: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    internal fun currentItem(): PlaylistItem? =
        items.getOrNull(currentIndex)

    /**
     * Marks the current item as failed and moves to the next item that has
     * not failed yet. If every item has failed, shows a status message and
     * retries after 30 s.
     */
    internal fun skipFailedItem(reason: String) {
        if (items.isEmpty()) return
        currentItem()?.let { failedIds += it.libraryItemId }

        val startIdx = currentIndex
        val total = items.size
        for (step in 1..total) {
            currentIndex = (startIdx + step) % total
            val candidate = items[currentIndex]
            if (candidate.libraryItemId !in failedIds) {
                handler.postDelayed({ playCurrent() }, 250)
                return
            }
        }

        // Every item has failed: back off and wait 30 s.
        Log.w(TAG, "all $total items failed; backing off 30s ($reason)")
        showStatus(
            "Cannot play current playlist on this device.\n($reason)\nRetrying in 30s…"
        )
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(30_000)
            // Allow another full pass.
            failedIds.clear()
            currentIndex = 0
            playCurrent()
        }
    }

    private fun showStatus(msg: String) {
        handler.post {
            statusOverlay.visibility = View.VISIBLE
            if (statusOverlay is TextView) {
                statusOverlay.text = msg
            } else {
                statusOverlay.findViewById<TextView?>(
                    android.R.id.message
                )?.let { it.text = msg }
            }
        }
    }

    companion object {
        private const val TAG = "PlaylistEngine"
    }
}
