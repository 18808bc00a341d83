package app.bridge

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.WindowManager

// Runnable for small UI actions on the BridgeInterface host's activity,
// selected by kind.
internal class PlayerActionTask(private val host: BridgeInterface, private val kind: Int) : Runnable {
    /**
     * Any kind other than the first three takes the relaunch branch, including KIND_RESTART_APP.
     */
    override fun run() {
        when (kind) {
            KIND_REQUEST_WRITE_SETTINGS -> {
                // Opens the system screen where the user can allow this app
                // to modify system settings.
                val act = host.activity
                try {
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                        data = Uri.parse("package:${act.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // If no activity handles this intent, the exception is caught and logged, and
                    // nothing else happens.
                    act.startActivity(intent)
                } catch (e: Exception) {
                    Log.e("BridgeInterface", "requestWriteSettingsPermission failed", e)
                }
            }
            KIND_HIDE_SYSTEM_BARS -> {
                // Sticky immersive fullscreen: hides status and navigation bars.
                host.activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            }
            KIND_RESET_WINDOW_BRIGHTNESS -> {
                val act = host.activity
                val params = act.window.attributes
                // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting; the
                // attributes must be reassigned for the change to apply.
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                act.window.attributes = params
            }
            else -> {
                // Relaunches the app through its launch intent and finishes
                // the current activity.
                val act = host.activity
                // This can be null; the activity is then finished without a relaunch.
                val intent = act.packageManager.getLaunchIntentForPackage(act.packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (intent != null) act.startActivity(intent)
                act.finish()
            }
        }
    }

    companion object {
        const val KIND_REQUEST_WRITE_SETTINGS = 0
        const val KIND_HIDE_SYSTEM_BARS = 1
        const val KIND_RESET_WINDOW_BRIGHTNESS = 2
        const val KIND_RESTART_APP = 3
    }
}
