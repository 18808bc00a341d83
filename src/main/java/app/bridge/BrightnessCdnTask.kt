package app.bridge

import android.util.Log
import app.logging.DeviceLogger
import app.logging.LogLevel
import com.telrano.player.ui.PlayerActivity

// Runnable for two UI-thread actions, selected by kind:
//   - KIND_SET_BRIGHTNESS_PERCENT: sets the host activity's window brightness
//     to `value` percent (capped at 100) and logs the level.
//   - KIND_LOAD_CDN_WITH_FALLBACK: `value` is the CDN's HTTP status; loads the
//     CDN player for 2xx/3xx, otherwise the bundled player asset.
internal class BrightnessCdnTask(
    private val value: Int,
    private val kind: Int,
    // The BridgeInterface host for brightness, the PlayerActivity for the CDN load.
    private val payload: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            KIND_SET_BRIGHTNESS_PERCENT -> {
                // This cast sits outside the try, so a payload of another type is not caught here.
                val host = payload as BridgeInterface
                val activity = host.activity
                try {
                    // Only the upper bound is capped: 150 gives 1.0f and 40 gives 0.4f.
                    val clamped = value.coerceAtMost(100)
                    val params = activity.window.attributes
                    params.screenBrightness = clamped / 100f
                    activity.window.attributes = params
                    DeviceLogger.log(
                        LogLevel.INFO, "android.brightness.window", "window brightness set",
                        mapOf("level" to clamped),
                    )
                } catch (e: Exception) {
                    Log.e("BridgeInterface", "setBrightness failed", e)
                }
            }
            else -> {
                // Any kind other than KIND_SET_BRIGHTNESS_PERCENT takes this branch.
                val act = payload as PlayerActivity
                // Redirects count as reachable: 301 loads the CDN, while 404 or 500 load the
                // bundled asset.
                if (value in 200..399) {
                    Log.i("PlayerActivity", "CDN reachable, loading from CDN")
                    act.webView.loadUrl(PlayerTask.CDN_URL)
                } else {
                    Log.w("PlayerActivity", "CDN returned $value, loading fallback")
                    act.webView.loadUrl("file:///android_asset/player-dist/index.html")
                }
            }
        }
    }

    companion object {
        const val KIND_SET_BRIGHTNESS_PERCENT = 0
        const val KIND_LOAD_CDN_WITH_FALLBACK = 1
    }
}
