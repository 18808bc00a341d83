package app.bridge

import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import com.telrano.player.ui.PlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The "AndroidBridge" object the player page calls (window.AndroidBridge.setBrightness(40), ...).
 * The WebView calls these on its own bridge thread, so window changes are posted to the UI thread.
 */
class BridgeInterface(val activity: PlayerActivity) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val securePrefs: SharedPreferences by lazy(EncryptedPrefsProvider(this))

    /** Window brightness in percent, capped at 100. */
    @JavascriptInterface
    fun setBrightness(percent: Int) =
        activity.runOnUiThread(BrightnessCdnTask(percent, BrightnessCdnTask.KIND_SET_BRIGHTNESS_PERCENT, this))

    /** true restores the user's brightness, false dims the window to black. */
    @JavascriptInterface
    fun setKeepScreenOn(enabled: Boolean) = activity.runOnUiThread(ScreenFlagTask(enabled, this))

    @JavascriptInterface
    fun requestWriteSettingsPermission() = action(PlayerActionTask.KIND_REQUEST_WRITE_SETTINGS)

    @JavascriptInterface
    fun hideSystemBars() = action(PlayerActionTask.KIND_HIDE_SYSTEM_BARS)

    @JavascriptInterface
    fun resetBrightness() = action(PlayerActionTask.KIND_RESET_WINDOW_BRIGHTNESS)

    @JavascriptInterface
    fun restartApp() = action(PlayerActionTask.KIND_RESTART_APP)

    /** Downloads one media file into the native content cache the web player's media are served from. */
    @JavascriptInterface
    fun prefetchContent(sha256: String, url: String, mimeType: String) {
        scope.launch { prefetchContent(activity.contentCache.value, sha256, url, mimeType) }
    }

    @JavascriptInterface
    fun getSecureValue(key: String): String? = securePrefs.getString(key, null)

    @JavascriptInterface
    fun setSecureValue(key: String, value: String) = securePrefs.edit().putString(key, value).apply()

    private fun action(kind: Int) = activity.runOnUiThread(PlayerActionTask(this, kind))
}
