/*
 * Runs a full-screen, locked-down player: a black FrameLayout holds one WebView that is built,
 * configured and given the page bridge in createWebView, and that reloadWebView can swap for a
 * fresh one. The companion's buildMediaResponse turns a local file plus request headers into a
 * WebResourceResponse, serving byte ranges with 206. Lifecycle callbacks share the static
 * WatchdogService.paused flag and lastHeartbeatMs. Every path that resumes the page sets paused to
 * true and stamps the heartbeat, while finishing or destruction sets paused back to false. onStop
 * and focus loss arm delayed PlayerTask runs on main-looper handlers, and resumeWebView cancels
 * the idle one.
 */
package com.telrano.player.ui

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.telrano.player.service.WatchdogService
import app.kiosk.KioskUtils
import app.logging.DeviceLogger
import app.logging.LogLevel
import provider.LazyInitializer
import store.CredentialStore
import app.update.UpdateChecker
import app.bridge.BridgeInterface
import app.bridge.LimitedInputStream
import app.bridge.PlayerTask
import app.bridge.PlayerWebViewClient
import java.io.File
import java.io.FileInputStream

class PlayerActivity : AppCompatActivity() {

    companion object {
        /**
         * Maps the extension to a MIME type case-insensitively, so "MP4" gives video/mp4 and any
         * unknown extension gives application/octet-stream.
         */
        fun buildMediaResponse(
            context: PlayerActivity,
            file: File,
            ext: String,
            headers: Map<String, String>?
        ): WebResourceResponse {
            val mime = when (ext.lowercase()) {
                "mp4", "m4v" -> "video/mp4"
                "webm" -> "video/webm"
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                else -> "application/octet-stream"
            }

            val fileSize = file.length()
            // Map lookup is case-sensitive, so both spellings of the header key are tried.
            val range = headers?.get("Range") ?: headers?.get("range")

            // Only a header starting with "bytes=" gets a partial response; a missing or other
            // header gets the whole file with 200.
            return if (range != null && range.startsWith("bytes=")) {
                val rangeVal = range.substringAfter("bytes=")
                val parts = rangeVal.split("-")
                // An empty or unparsable start falls back to byte 0.
                val start = parts[0].toLongOrNull() ?: 0L
                val end = if (parts.size > 1 && parts[1].isNotEmpty()) {
                    // A missing or unparsable end means "to the last byte"; an end past it is cut to it.
                    (parts[1].toLongOrNull() ?: (fileSize - 1)).coerceAtMost(fileSize - 1)
                } else {
                    fileSize - 1
                }
                // Range is inclusive; for a 1000-byte file, "bytes=200-" gives start 200 and end
                // 999, so 800 bytes and "bytes 200-999/1000"; "bytes=0-5000" cuts end to 999,
                // giving 1000 bytes.
                val chunkSize = end - start + 1

                // The stream is positioned at start and handed to the response; it is not closed
                // here.
                val fis = FileInputStream(file)
                fis.skip(start)
                val limitedStream = LimitedInputStream(fis, chunkSize)

                WebResourceResponse(
                    mime, "utf-8", 206, "Partial Content",
                    mapOf(
                        "Content-Range" to "bytes $start-$end/$fileSize",
                        "Content-Length" to chunkSize.toString(),
                        "Accept-Ranges" to "bytes",
                        "Cache-Control" to "no-cache"
                    ),
                    limitedStream
                )
            } else {
                WebResourceResponse(
                    mime, "utf-8", 200, "OK",
                    mapOf(
                        "Content-Length" to fileSize.toString(),
                        "Accept-Ranges" to "bytes",
                        "Cache-Control" to "no-cache"
                    ),
                    FileInputStream(file)
                )
            }
        }

        /**
         * Removes the old view from the layout before destroying it, and a failed destroy is
         * swallowed so a replacement is always installed.
         */
        fun reloadWebView(activity: PlayerActivity) {
            val oldWv = activity.webView
            activity.rootLayout.removeView(oldWv)
            try { oldWv.destroy() } catch (_: Throwable) {}

            // Replace the WebView with a fresh instance
            val newWv = activity.createWebView()
            // Assigned before the view is added so later lifecycle callbacks and onDestroy act on
            // the new instance.
            activity.webView = newWv
            activity.rootLayout.addView(newWv, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))

            // Starts the same CDN-check task as onCreate, on its own background thread.
            Thread(PlayerTask(activity, PlayerTask.KIND_CDN_CHECK)).start()
        }
    }

    /**
     * Reassigned by reloadWebView; internal so the companion and module classes can reach it.
     */
    internal lateinit var webView: WebView
    private lateinit var rootLayout: FrameLayout
    private lateinit var bridgeInterface: BridgeInterface
    /**
     * LazyInitializer(4, this) runs only on the first access of contentCache.value.
     */
    internal val contentCache = lazy(LazyInitializer(4, this))
    private val handler = Handler(Looper.getMainLooper())
    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * Posted once, 21,600,000 ms (6 hours) after onCreate, and removed in onDestroy.
     */
    private val updateCheckRunnable = CredentialStore(3, this)
    private val focusHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by onStop, cancelled by resumeWebView, onDestroy and a finishing onStop.
     */
    private val idleRunnable = PlayerTask(this, PlayerTask.KIND_IDLE)
    private val focusLossRunnable = PlayerTask(this, PlayerTask.KIND_FOCUS_LOSS)

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Consumes app-switch and home before any view sees them; a null event passes to super.
        if (event?.keyCode == KeyEvent.KEYCODE_APP_SWITCH ||
            event?.keyCode == KeyEvent.KEYCODE_HOME) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun createWebView(): WebView {
        // Side effect: replaces the bridgeInterface field, so after a reload the field refers to
        // the bridge of the current WebView.
        bridgeInterface = BridgeInterface(this)

        return WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets media autoplay without a tap, while mixed HTTP content on HTTPS pages is always
            // blocked.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.databaseEnabled = true
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The second argument waives the important priority while the WebView is not
                // visible; this API exists from Android 8.0.
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            }

            // The page reaches the bridge object under the JavaScript name AndroidBridge.
            addJavascriptInterface(bridgeInterface, "AndroidBridge")
            webViewClient = PlayerWebViewClient(this@PlayerActivity)
            webChromeClient = WebChromeClient()
        }
    }

    /**
     * Called again on resume, focus gain and configuration change so the hidden-bar layout is
     * restored after those events.
     */
    private fun applyFullscreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    private fun resumeWebView() {
        handler.removeCallbacks(idleRunnable)
        // Stamped with elapsedRealtime, which keeps counting through deep sleep.
        WatchdogService.paused = true
        WatchdogService.lastHeartbeatMs = SystemClock.elapsedRealtime()
        // Errors from the WebView are swallowed so the calling lifecycle callback still completes.
        try {
            webView.resumeTimers()
            webView.onResume()
        } catch (_: Throwable) {}
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFullscreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on and show the player over the lock screen
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // These methods exist from API 27 and supplement the window flags above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        applyFullscreen()
        // Lock task mode is entered before any content view is set.
        KioskUtils.startLockTaskMode(this)

        // Use a root FrameLayout so we can swap out the WebView on reload
        rootLayout = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        webView = createWebView()
        // Passing true also clears the disk cache, so each launch starts from a cold cache;
        // failure is only logged.
        try { webView.clearCache(true) } catch (t: Throwable) {
            Log.w("PlayerActivity", "clearCache failed", t)
        }

        rootLayout.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setContentView(rootLayout)
        // Set before the service starts, so the flag already reads true when the service comes up.
        WatchdogService.paused = true
        androidx.core.content.ContextCompat.startForegroundService(this, android.content.Intent(this, WatchdogService::class.java))
        try { UpdateChecker(this).startCheck() } catch (t: Throwable) {
            Log.w("PlayerActivity", "update check failed to start", t)
        }
        updateHandler.postDelayed(updateCheckRunnable, 6L * 3600L * 1000L)
        Thread(PlayerTask(this, PlayerTask.KIND_CDN_CHECK)).start()
    }

    /**
     * Cancels all three delayed runnables before the WebView is destroyed so none runs against it.
     */
    override fun onDestroy() {
        handler.removeCallbacks(idleRunnable)
        focusHandler.removeCallbacks(focusLossRunnable)
        WatchdogService.paused = false
        updateHandler.removeCallbacks(updateCheckRunnable)
        webView.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true marks these keys handled, so volume, power, menu and assistant keys do
        // nothing.
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_ASSIST,
            KeyEvent.KEYCODE_VOICE_ASSIST -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * onRestart, onStart, onResume and focus gain all call resumeWebView, so returning to the
     * foreground cancels the idle task.
     */
    override fun onRestart() {
        super.onRestart()
        resumeWebView()
    }

    override fun onResume() {
        super.onResume()
        resumeWebView()
        applyFullscreen()
        // Called a second time outside resumeWebView's try block.
        webView.onResume()
    }

    override fun onStart() {
        super.onStart()
        resumeWebView()
    }

    override fun onStop() {
        // When finishing, nothing is scheduled and the watchdog is unpaused; otherwise the idle
        // task is re-armed.
        if (isFinishing) {
            handler.removeCallbacks(idleRunnable)
            WatchdogService.paused = false
        } else {
            // Runs after 20s unless resumeWebView() cancels it first
            handler.removeCallbacks(idleRunnable)
            handler.postDelayed(idleRunnable, 20000)
        }
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_RUNNING_LOW is 10, so this also runs for critical and higher levels, such as
        // 20 when the UI is hidden.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            try {
                // False clears only the in-memory cache and keeps disk files.
                webView.clearCache(false)
                webView.freeMemory()
            } catch (t: Throwable) {
                Log.w("PlayerActivity", "onTrimMemory cleanup failed", t)
            }
            try {
                DeviceLogger.log(LogLevel.WARN, "android.memory.trim", "TRIM_MEMORY level=$level", mapOf("level" to level))
            } catch (_: Throwable) {}
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            resumeWebView()
            applyFullscreen()
        } else {
            focusHandler.removeCallbacks(focusLossRunnable)
            // Each loss re-arms one 500 ms delay; regaining focus resumes the page and reapplies
            // fullscreen.
            focusHandler.postDelayed(focusLossRunnable, 500)
        }
    }

    // Back is ignored in kiosk mode
    override fun onBackPressed() {}

}
