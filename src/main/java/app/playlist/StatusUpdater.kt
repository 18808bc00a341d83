/*
 * Updates one overlay on NativePlayerActivity; the two public constructors differ only in argument
 * order, which selects the mode.
 */
package app.playlist

import com.telrano.player.nativeplayer.NativePlayerActivity

class StatusUpdater private constructor(
    private val activity: NativePlayerActivity,
    private val text: String,
    private val mode: Int,
) : Runnable {
    constructor(activity: NativePlayerActivity, state: String) : this(activity, state, 0)

    constructor(msg: String, activity: NativePlayerActivity) : this(activity, msg, 1)

    override fun run() {
        // Mode 0 shows the livecast permission overlay only for the exact state "pending"; mode 1
        // hides the status overlay on a blank message instead of showing empty text.
        when (mode) {
            0 -> activity.livecastPermissionOverlay.visibility = if (text == "pending") android.view.View.VISIBLE else android.view.View.GONE
            else -> if (text.isBlank()) activity.statusOverlay.visibility = android.view.View.GONE else {
                activity.statusOverlay.visibility = android.view.View.VISIBLE
                activity.statusText.text = text
            }
        }
    }
}
