/*
 * Applies one of six fixed view changes to NativePlayerActivity, chosen by mode: show or hide the
 * three media views, unpause WatchdogService with a log entry, bring the task to the front, switch
 * to the pairing overlay, or hide that overlay.
 */
package app.playlist

import com.telrano.player.nativeplayer.NativePlayerActivity
import com.telrano.player.service.WatchdogService
import app.kiosk.KioskUtils
import app.logging.DeviceLogger
import app.logging.LogLevel

class OverlayUpdater(private val activity: NativePlayerActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                activity.playerView.visibility = android.view.View.VISIBLE
                activity.imageView.visibility = android.view.View.VISIBLE
                activity.imageViewB.visibility = android.view.View.VISIBLE
            }
            1 -> {
                activity.playerView.visibility = android.view.View.INVISIBLE
                activity.imageView.visibility = android.view.View.INVISIBLE
                activity.imageViewB.visibility = android.view.View.INVISIBLE
            }
            // Modes 2 and 3 act only while the activity is alive and unfocused, so a run after
            // focus returns or the activity ends does nothing.
            2 -> if (!activity.isFinishing && !activity.isDestroyed && !activity.hasWindowFocus()) {
                WatchdogService.paused = false
                // Logging failures are swallowed so they never escape run; delayMs is a fixed
                // value in the log data, not a measured time.
                runCatching {
                    DeviceLogger.log(
                        LogLevel.INFO,
                        "android.activity.stop_confirmed",
                        "NativePlayerActivity remained invisible past stop confirmation window",
                        mapOf("delayMs" to 20000L),
                    )
                }
            }
            3 -> if (!activity.isFinishing && !activity.isDestroyed && !activity.hasWindowFocus()) {
                KioskUtils.bringTaskToFront(activity)
            }
            4 -> {
                // Pairing hides the other views as GONE, unlike mode 1, which keeps the media
                // views' layout space with INVISIBLE.
                activity.pairingOverlay.visibility = android.view.View.VISIBLE
                activity.statusOverlay.visibility = android.view.View.GONE
                activity.playerView.visibility = android.view.View.GONE
                activity.imageView.visibility = android.view.View.GONE
                activity.imageViewB.visibility = android.view.View.GONE
            }
            else -> activity.pairingOverlay.visibility = android.view.View.GONE
        }
    }
}
