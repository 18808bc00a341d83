/*
 * Runs one deferred action picked by an integer kind, casting target and arg to the types that
 * kind expects. A mismatched pairing fails with a ClassCastException only when run executes. Kinds
 * 0 and 1 change a PlaylistEngine's views: 0 shows the status overlay with a message, and 1 hides
 * an image view and the player. Kind 2 schedules a profile write, kinds 3 to 8 forward to media3
 * objects, and 9 drives a SerialExecutor. Any kind not matched by an earlier branch hands a
 * Typeface to a font callback.
 */
package app.playlist

import android.content.Context
import android.graphics.Typeface
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.HandlerCompat
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.profileinstaller.ProfileInstaller
import app.core.callPrivate
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlin.concurrent.thread

// Runnable that performs one of several posted actions, selected by [type], on [target] with [arg].
class DispatchRunnable(val type: Int, val target: Any, val arg: Any) : Runnable {
    /**
     * Builds a kind 1 action. The parameter order is swapped: the engine becomes target and the
     * image view becomes arg.
     */
    constructor(imageView: ImageView, engine: PlaylistEngine) : this(1, engine, imageView)

    override fun run() {
        when (type) {
            0 -> {
                val engine = target as PlaylistEngine
                val msg = arg as String
                val overlay = engine.statusOverlay
                overlay.visibility = android.view.View.VISIBLE
                engine.playerView.visibility = android.view.View.GONE
                engine.imageA.visibility = android.view.View.GONE
                engine.imageB.visibility = android.view.View.GONE
                // The view id is looked up by name at run time. The safe call on the next line
                // leaves the text unchanged when no matching view is found.
                val textId = engine.context.resources.getIdentifier("status_text", "id", engine.context.packageName)
                overlay.findViewById<android.widget.TextView>(textId)?.text = msg
            }
            1 -> {
                val iv = arg as ImageView
                val engine = target as PlaylistEngine
                iv.visibility = android.view.View.GONE
                engine.playerView.visibility = android.view.View.GONE
                // Any exception thrown by stop is swallowed, so the views stay hidden either way.
                runCatching { engine.player.stop() }
            }
            2 -> {
                // The cast only checks the target's type; the target is not otherwise used.
                target as androidx.profileinstaller.ProfileInstallerInitializer
                // From API level P, an async handler is created on the main looper, and its
                // messages are not held back by sync barriers.
                val handler = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    HandlerCompat.createAsync(android.os.Looper.getMainLooper())
                } else {
                    android.os.Handler(android.os.Looper.getMainLooper())
                }
                // The delay lands between 5000 and 5999 ms, so writes from different starts are
                // spread out.
                val randomMs = java.util.Random().nextInt(1000)
                // Only the delay runs on the main looper. The profile write itself runs on a new
                // background thread, with arg used as the Context.
                handler.postDelayed({ thread { ProfileInstaller.writeProfile(arg as Context) } }, 5000L + randomMs)
            }
            // Kinds 3 and 8 are media3 code with no public entry: its own private members are called.
            3 -> SimpleBasePlayer::class.java.callPrivate("lambda\$updateStateForPendingOperation\$62", target as SimpleBasePlayer, arg as ListenableFuture<*>)
            // Delivers the observer's current network type to a single listener.
            4 -> (arg as NetworkTypeObserver.Listener).onNetworkTypeChanged((target as NetworkTypeObserver).networkType)
            // Passes cancellation from the SettableFuture on to arg. If the target is not
            // cancelled, nothing happens.
            5 -> if ((target as SettableFuture<*>).isCancelled) (arg as ListenableFuture<*>).cancel(false)
            6 -> (target as AudioRendererEventListener.EventDispatcher).decoderReleased(arg as String)
            7 -> (target as AudioSink.Listener).onAudioTrackReleased(arg as AudioSink.AudioTrackConfig)
            8 -> SphericalGLSurfaceView::class.java.callPrivate("onSurfaceTextureAvailable", target as SphericalGLSurfaceView, arg as android.graphics.SurfaceTexture)
            9 -> {
                val r = arg as Runnable
                val executor = target as SerialExecutor
                // executor.scheduleNext() runs even when r throws.
                try { r.run() } finally { executor.scheduleNext() }
            }
            else -> (target as ResourcesCompat.FontCallback).onFontRetrieved(arg as Typeface)
        }
    }
}

/** A serial executor (appcompat keeps its own package-private): kind 9 runs one of its tasks, then has it schedule the next. */
fun interface SerialExecutor {
    fun scheduleNext()
}
