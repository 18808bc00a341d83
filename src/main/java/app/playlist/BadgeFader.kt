/*
 * Mode 0 fades the badge to zero alpha over 600 ms, then chains a mode 1 instance that sets it
 * GONE.
 */
package app.playlist

import android.widget.TextView

class BadgeFader(private val badge: TextView, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> badge.animate().alpha(0f).setDuration(600).withEndAction(BadgeFader(badge, 1)).start()
            else -> badge.visibility = android.view.View.GONE
        }
    }
}
