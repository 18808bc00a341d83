package app.bridge

import app.kiosk.KioskUtils
import com.telrano.player.ui.PlayerActivity
import java.net.HttpURLConnection
import java.net.URL

/**
 * PlayerActivity's background and delayed work, selected by kind:
 *   KIND_CDN_CHECK: on its own thread, asks the CDN for the player and posts its HTTP status (-1
 *     when unreachable) to the UI thread, where BrightnessCdnTask loads the CDN or the bundled player.
 *   KIND_IDLE: 20 s after onStop, pauses the WebView and its timers; resumeWebView resumes them.
 *   KIND_FOCUS_LOSS: 500 ms after the window lost focus, brings the player's task back to the front
 *     unless focus came back meanwhile.
 */
class PlayerTask(private val activity: PlayerActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            KIND_CDN_CHECK -> {
                val code = try {
                    val conn = URL(CDN_URL).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5_000
                    conn.readTimeout = 5_000
                    conn.requestMethod = "HEAD"
                    // A redirect answer counts as reachable (BrightnessCdnTask), so it is not followed.
                    conn.instanceFollowRedirects = false
                    try { conn.responseCode } finally { conn.disconnect() }
                } catch (e: Exception) {
                    -1
                }
                activity.runOnUiThread(BrightnessCdnTask(code, BrightnessCdnTask.KIND_LOAD_CDN_WITH_FALLBACK, activity))
            }
            KIND_IDLE -> {
                activity.webView.onPause()
                activity.webView.pauseTimers()
            }
            else -> if (!activity.hasWindowFocus()) KioskUtils.bringTaskToFront(activity)
        }
    }

    companion object {
        const val KIND_CDN_CHECK = 0
        const val KIND_IDLE = 1
        const val KIND_FOCUS_LOSS = 2
        internal const val CDN_URL = "https://play.signage.example"
    }
}
