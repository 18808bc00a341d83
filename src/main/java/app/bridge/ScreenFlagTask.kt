/*
 * Each public constructor fixes the kind to match the type of target it takes, so the casts in run
 * line up with the object passed in. run then either restores or darkens the host window's
 * brightness, or forwards the flag to the audio dispatcher.
 */
package app.bridge

import android.view.WindowManager
import androidx.media3.exoplayer.audio.AudioRendererEventListener

// Runnable that either dims or restores the host activity's window
// (KIND_KEEP_SCREEN_ON_WINDOW) or hands the enabled flag to a media3 audio
// EventDispatcher (KIND_SKIP_SILENCE_CHANGED).
internal class ScreenFlagTask private constructor(
    private val enabled: Boolean,
    private val kind: Int,
    private val target: Any,
) : Runnable {

    /**
     * Host overload: enabled true restores normal brightness, false sets it to zero.
     */
    constructor(enabled: Boolean, host: BridgeInterface) :
        this(enabled, KIND_KEEP_SCREEN_ON_WINDOW, host)

    /**
     * Dispatcher overload: run passes enabled to skipSilenceEnabledChanged unchanged.
     */
    constructor(target: AudioRendererEventListener.EventDispatcher, enabled: Boolean) :
        this(enabled, KIND_SKIP_SILENCE_CHANGED, target)

    override fun run() {
        when (kind) {
            KIND_KEEP_SCREEN_ON_WINDOW -> {
                val act = (target as BridgeInterface).activity
                if (enabled) {
                    // BRIGHTNESS_OVERRIDE_NONE returns the window to the user's brightness setting.
                    act.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    val lp = act.window.attributes
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    // Assigning the edited attributes back is what applies the new brightness;
                    // changing lp alone has no visible effect.
                    act.window.attributes = lp
                } else {
                    val lp = act.window.attributes
                    // 0f asks for the lowest window brightness, darkening the screen while this
                    // window is shown.
                    lp.screenBrightness = 0f
                    act.window.attributes = lp
                }
            }
            else -> {
                val dispatcher = target as AudioRendererEventListener.EventDispatcher
                dispatcher.skipSilenceEnabledChanged(enabled)
            }
        }
    }

    companion object {
        const val KIND_KEEP_SCREEN_ON_WINDOW = 0
        const val KIND_SKIP_SILENCE_CHANGED = 1
    }
}
