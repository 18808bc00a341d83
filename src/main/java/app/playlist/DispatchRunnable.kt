package app.playlist

import android.content.Context
import android.graphics.Typeface
import android.widget.ImageView
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView

// Runnable that performs one of several posted actions, selected by [type], on [target] with [arg].
class DispatchRunnable(val type: Int, val target: Any, val arg: Any) : Runnable {
    /**
     * Uses type 1: hides the given image view and the player view, then stops the player.
     */
    constructor(imageView: ImageView, engine: PlaylistEngine) : this(1, engine, imageView)

    override fun run() {
        // target and arg must have the types this branch casts them to, or a ClassCastException is
        // thrown.
        when (type) {
            0 -> {
                val engine = target as PlaylistEngine
                val msg = arg as String
                val overlay = engine.statusOverlay
                overlay.visibility = android.view.View.VISIBLE
                engine.playerView.visibility = android.view.View.GONE
                engine.imageA.visibility = android.view.View.GONE
                engine.imageB.visibility = android.view.View.GONE
                // status_text is looked up by name at runtime. If no such view exists, the message
                // is silently not set.
                val textId = engine.context.resources.getIdentifier("status_text", "id", engine.context.packageName)
                overlay.findViewById<android.widget.TextView>(textId)?.text = msg
            }
            1 -> {
                val iv = arg as android.widget.ImageView
                val engine = target as PlaylistEngine
                iv.visibility = android.view.View.GONE
                engine.playerView.visibility = android.view.View.GONE
                // Any exception from stop is swallowed. The views are already hidden by then.
                runCatching { engine.player.stop() }
            }
            2 -> {
                target as androidx.profileinstaller.ProfileInstallerInitializer
                val handler = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    Y.i_2.a(android.os.Looper.getMainLooper())
                } else {
                    android.os.Handler(android.os.Looper.getMainLooper())
                }
                val randomMs = java.util.Random().nextInt(maxOf(1000, 1))
                // Runs after 5000 ms plus a random 0–999 ms.
                handler.postDelayed(Y.f_2(arg as Context, 0), 5000L + randomMs)
            }
            3 -> SimpleBasePlayer.p(target as SimpleBasePlayer, arg as j0.r_2)
            4 -> NetworkTypeObserver.a(target as NetworkTypeObserver, arg as NetworkTypeObserver.Listener)
            5 -> Util.b(target as j0.x_2, arg as j0.r_2)
            6 -> AudioRendererEventListener.EventDispatcher.l(target as AudioRendererEventListener.EventDispatcher, arg as String)
            7 -> DefaultAudioSink.b(target as AudioSink.Listener, arg as AudioSink.AudioTrackConfig)
            8 -> SphericalGLSurfaceView.b(target as SphericalGLSurfaceView, arg as android.graphics.SurfaceTexture)
            9 -> {
                val r = arg as Runnable
                val executor = target as j.A_2
                // executor.a() runs even when r throws.
                try { r.run() } finally { executor.a() }
            }
            else -> (target as n.W_2).b(arg as Typeface)
        }
    }
}
